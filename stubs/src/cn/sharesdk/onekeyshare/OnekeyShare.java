/*
 * Stand-in for ShareSDK's one-key share panel (cn.sharesdk.onekeyshare.OnekeyShare). Only the members the
 * app calls; show() opens the system ACTION_SEND chooser with the title, text and url.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {

	private String m_title, m_titleUrl, m_text, m_imageUrl, m_url, m_site, m_siteUrl;

	public void disableSSOWhenAuthorize() {
	}

	public void setNotification(int icon, String title) {
	}

	public void setTitle(String title) { m_title = title; }
	public void setTitleUrl(String titleUrl) { m_titleUrl = titleUrl; }
	public void setText(String text) { m_text = text; }
	public void setImageUrl(String imageUrl) { m_imageUrl = imageUrl; }
	public void setUrl(String url) { m_url = url; }
	public void setSite(String site) { m_site = site; }
	public void setSiteUrl(String siteUrl) { m_siteUrl = siteUrl; }

	public void show(Context context) {
		Platform.Send(context, m_title, m_text, m_url != null ? m_url : m_titleUrl);
	}
}
