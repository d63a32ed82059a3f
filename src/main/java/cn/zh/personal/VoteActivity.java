/*
 * Shows the server's vote page in a WebView built in code. The URL is the "http_base" setting plus
 * "vote?ssid=" plus the session ID.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.MyApplication;

/**
 * Voting ("投票"): there is no layout for it, so the screen is the server's vote page in a WebView.
 */
public class VoteActivity extends BaseActivity
{
	private WebView m_webVote;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_activity_vote);
		MyApplication app = (MyApplication)getApplication();
		m_webVote = new WebView(this);
		// With a WebViewClient set, links open inside this WebView rather than being handed to
		// another app.
		m_webVote.setWebViewClient(new WebViewClient());
		setContentView(m_webVote);
		m_webVote.loadUrl(MyApplication.GetSetting(this, "http_base") + "vote?ssid=" + app.m_szSessionId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen at once; it does not step back through the page history.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
