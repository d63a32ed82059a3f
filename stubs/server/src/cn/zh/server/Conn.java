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

	Conn(Socket socket) throws IOException {
		m_socket = socket;
		m_out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void send(CmdPacket p) {
		synchronized (m_out) {
			try {
				p.Write(m_out);
			} catch (IOException e) {
				Server.log("send failed to user " + userId + ": " + e.getMessage());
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
