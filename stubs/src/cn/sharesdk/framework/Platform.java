/*
 * Stand-in for ShareSDK's platform (cn.sharesdk.framework.Platform). share() hands title, text and url
 * to the system ACTION_SEND chooser instead of a social network's API.
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Platform {

	public static final int SHARE_WEBPAGE = 4;

	private final Context m_context;
	private final String m_name;

	Platform(Context context, String name) {
		m_context = context;
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public void share(ShareParams sp) {
		Send(m_context, sp.m_title, sp.m_text, sp.m_url != null ? sp.m_url : sp.m_titleUrl);
	}

	/** ACTION_SEND chooser with the subject and the text (plus the url when the text lacks it). */
	public static void Send(Context context, String title, String text, String url) {
		String body = text == null ? "" : text;
		if (url != null && !body.contains(url)) {
			body = body + " " + url;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.trim());
		Intent chooser = Intent.createChooser(send, "分享到");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	public static class ShareParams {
		String m_title, m_titleUrl, m_text, m_imageUrl, m_url, m_site, m_siteUrl;
		int m_shareType;

		public void setTitle(String title) { m_title = title; }
		public void setTitleUrl(String titleUrl) { m_titleUrl = titleUrl; }
		public void setText(String text) { m_text = text; }
		public void setImageUrl(String imageUrl) { m_imageUrl = imageUrl; }
		public void setUrl(String url) { m_url = url; }
		public void setSite(String site) { m_site = site; }
		public void setSiteUrl(String siteUrl) { m_siteUrl = siteUrl; }
		public void setShareType(int shareType) { m_shareType = shareType; }
	}
}
