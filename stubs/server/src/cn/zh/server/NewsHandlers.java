package cn.zh.server;

/** Backend stand-in: handlers of the news area (placeholder; the area replaces this file). */
class NewsHandlers {
	static void register(Server s) {
	}
}
