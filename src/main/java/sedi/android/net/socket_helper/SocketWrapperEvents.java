/*
 * Callbacks a transport fires when its link comes up or drops.
 */
package sedi.android.net.socket_helper;

public interface SocketWrapperEvents {
	void Connected();
	void Disconnected();
}
