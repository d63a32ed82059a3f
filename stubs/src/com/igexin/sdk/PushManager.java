/*
 * Stand-in for the Getui push SDK (com.igexin.sdk.PushManager), which is not served by Maven Central.
 * Only the members the app calls. There is no push service here: initialize does nothing and no
 * client id is ever assigned, so getClientid returns null (the app then skips BindGetui).
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private Tag[] m_tags = new Tag[0];

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}

	public String getClientid(Context context) {
		return null;
	}

	/** Keeps the tags; returns 0 (success) as the SDK does. */
	public int setTag(Context context, Tag[] tags) {
		m_tags = tags == null ? new Tag[0] : tags.clone();
		return 0;
	}
}
