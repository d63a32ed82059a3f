package cn.zh.server;

import java.io.File;
import java.util.Map;

/** Test access to where the stand-in keeps a group file on disk. */
public final class ContactHandlersAccess {
	private ContactHandlersAccess() {
	}

	public static File storedFile(Map<String, String> row) {
		return new File(new File(ContactHandlers.FILE_DIR, row.get("groupid")), row.get("fileid"));
	}
}
