package cn.zh.server;

import cn.zh.app.CmdPacket;

/** Backend stand-in: handles one kind of TCP packet (XNS + CMD) sent by the app. */
public interface PacketHandler {
	void handle(Conn c, CmdPacket p) throws Exception;
}
