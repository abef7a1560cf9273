/*
 * Callbacks CommController makes, often from background threads, for connect, loss of link, a
 * failed connect with its reason, and each received packet.
 */
package app.comm;

public interface CommListener
{
    public void onConnected(final CommController.ConnectionType connectionType);
    public void onDisconnected(final CommController.ConnectionType connectionType);
    public void onConnectFailed(final CommController.ConnectionType connectionType, CommController.ConnectError error);
    public void onDataReceived(final Packet packet);
}
