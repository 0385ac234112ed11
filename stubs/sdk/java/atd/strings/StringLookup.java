/*
 * Stand-in for the atd host SDK (atd.strings.StringLookup), which no registry serves: the SDK's
 * table of hidden strings (the readers' keys, the setting names, the permission and the system
 * service name they use). Those texts stay hidden: this stand-in decodes nothing and holds none of
 * them. get(index) returns the token "StringLookup#<index>" instead, so each reader reports under a
 * key of its own, while a setting, permission or system service looked up by a token is one the
 * platform does not know. See the README's list of stand-ins.
 */
package atd.strings;

public final class StringLookup {

    public static String get(int index) {
        return "StringLookup#" + index;
    }
}
