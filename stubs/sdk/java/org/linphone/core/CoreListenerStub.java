/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves: a plain VoIP engine
 * with only the members this app calls. See the README's list of stand-ins.
 */
package org.linphone.core;

/** A CoreListener whose callbacks do nothing: listeners override the ones they need. */
public class CoreListenerStub implements CoreListener {
    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {}

    @Override
    public void onConfiguringStatus(Core core, ConfiguringState state, String message) {}

    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}

    @Override
    public void onRegistrationStateChanged(
            Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {}

    @Override
    public void onLogCollectionUploadStateChanged(
            Core core, Core.LogCollectionUploadState state, String info) {}

    @Override
    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {}

    @Override
    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {}

    @Override
    public void onChatRoomRead(Core core, ChatRoom room) {}
}
