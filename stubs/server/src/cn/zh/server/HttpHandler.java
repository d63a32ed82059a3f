package cn.zh.server;

import java.util.Map;

/**
 * Backend stand-in: handles one HTTP path. q = decoded query (and POST form) parameters, userId = the user of
 * q.get("ssid") (0 if none or unknown). Return a List of CmdPacket (body: JSON array of their string forms), a
 * String (body sent as is) or a byte[] (an image, sent as image/png).
 */
public interface HttpHandler {
	Object handle(Map<String, String> q, long userId) throws Exception;
}
