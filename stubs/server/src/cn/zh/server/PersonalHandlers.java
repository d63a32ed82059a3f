package cn.zh.server;

/** Backend stand-in: handlers of the personal area (placeholder; the area replaces this file). */
class PersonalHandlers {
	static void register(Server s) {
	}
}
