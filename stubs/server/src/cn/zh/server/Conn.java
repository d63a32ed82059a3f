// Backend stand-in (stands in for the app's server): one app connection on the TCP side.
package cn.zh.server;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import cn.zh.app.CmdPacket;

/** Backend stand-in: one TCP connection from the app. Frame = int32 little-endian length + UTF-8 packet text. */
public class Conn {
	/** 0 before login. */
	public long userId;
	/** Session id given at login ("" before). */
	public String ssid = "";
	final Socket m_socket;
	private final OutputStream m_out;
	private boolean m_bBroken;

	Conn(Socket socket) throws IOException {
		m_socket = socket;
		m_out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void send(CmdPacket p) {
		synchronized (m_out) {
			if (m_bBroken) {
				return;
			}
			try {
				p.Write(m_out);
			} catch (IOException e) {
				m_bBroken = true;
				Server.log("connection of user " + userId + " lost while sending: " + e.getMessage());
			}
		}
	}

	public void close() {
		try {
			m_socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
