package cn.zh.server;

/** Backend stand-in: handlers of the subscribe area (placeholder; the area replaces this file). */
class SubscribeHandlers {
	static void register(Server s) {
	}
}
