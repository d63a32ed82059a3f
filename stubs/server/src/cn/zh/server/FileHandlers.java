package cn.zh.server;

/** Backend stand-in: handlers of the file area (placeholder; the area replaces this file). */
class FileHandlers {
	static void register(Server s) {
	}
}
