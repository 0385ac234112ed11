/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** Core callbacks; the stand-in calls them on the main thread, in the order the states change. */
public interface CoreListener {
    void onGlobalStateChanged(Core core, GlobalState state, String message);

    void onConfiguringStatus(Core core, ConfiguringState state, String message);

    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(
            Core core, ProxyConfig proxyConfig, RegistrationState state, String message);

    void onLogCollectionUploadStateChanged(
            Core core, Core.LogCollectionUploadState state, String info);

    void onMessageReceived(Core core, ChatRoom room, ChatMessage message);

    void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message);

    void onChatRoomRead(Core core, ChatRoom room);
}
