package cn.zh.server;

/** Backend stand-in: handlers of the contact area (placeholder; the area replaces this file). */
class ContactHandlers {
	static void register(Server s) {
	}
}
