/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK), social sharing, not served by Maven Central.
 * Only the members the app calls. Platforms share through the system "send" chooser.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	static Context s_context;

	public static void initSDK(Context context) {
		s_context = context;
	}

	public static Platform getPlatform(String name) {
		return new Platform(s_context, name);
	}
}
