/* Stand-in for the OpenInstall SDK (com.fm.openinstall): see OpenInstall. */
package com.fm.openinstall.model;

/** Install or wake-up data; the stand-in has no channel to give. */
public class AppData {
    public String getChannel() {
        return null;
    }
}
