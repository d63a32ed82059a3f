/*
 * Shows one news interpretation item and lets the user jump to the related full news or open its
 * images. onCreate reads the "newsid" extra, wires the views, starts the spinner, registers with
 * the application's shared response object and queues a Volley request tagged
 * "newsinterpretationview". Each string in the JSON array reply becomes a CmdPacket, and only
 * XNS_IM/FETCH_NEWS packets reach OnFetchNews. OnFetchNews fills the header, renders the body in
 * either the WebView or the TextView, and stores the item through DBMgr. onDestroy cancels by the
 * same tag and unregisters, so the listener lives exactly as long as the activity.
 */
package cn.zh.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.view.ProgressWheel;
import cn.zh.view.imagebrowser.ShowWebImageActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsInterpretationViewActivity extends BaseActivity implements IHttpRequest {

	private Button m_btnBack;
	private RelativeLayout m_layoutPolicyBack;
	private LinearLayout m_layoutFoot;
	private TextView m_textNews;
	private TextView m_textTime;
	private TextView m_textViewCount;
	
	private WebView m_webContent;
	private TextView m_textContent;

	private ProgressWheel m_progressWheel;
	private ScrollView m_scrollView;
	private ImageView m_imageLogo;

	private MyApplication m_application;
	private ImsNews m_imsNews;
	private RequestQueue m_queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_interpretation_view);

		m_imsNews = new ImsNews();
		// A missing "newsid" extra yields id 0, which is still sent to the server.
		m_imsNews.m_ulNewsID = this.getIntent().getLongExtra("newsid", 0);

		m_scrollView = (ScrollView) this.findViewById(R.id.scroll_view);
		m_btnBack = (Button) this.findViewById(R.id.btn_back);
		m_layoutPolicyBack = (RelativeLayout)findViewById(R.id.layout_policy_back);
		m_layoutFoot = (LinearLayout)findViewById(R.id.layout_foot);
		m_textNews = (TextView) this.findViewById(R.id.text_news);
		m_textTime = (TextView) this.findViewById(R.id.text_time);
		m_textViewCount = (TextView)findViewById(R.id.text_viewcount);

		m_webContent = (WebView) this.findViewById(R.id.web_content);
		m_textContent = (TextView) findViewById(R.id.text_content);

		m_webContent.getSettings().setJavaScriptEnabled(true);
		// Exposes the JavascriptInterface object to page JavaScript under the name
		// "imagelistener", so script in the page can call openImage.
		m_webContent.addJavascriptInterface(new JavascriptInterface(this), "imagelistener");
		m_webContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// onLoadResource fires once per loaded resource, so the asset script is injected
				// again for every image or other resource the page pulls in.
				addImageClickListener();
			}
			
		});
		
		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);

		m_imageLogo = (ImageView)findViewById(R.id.image_logo);
		
		m_progressWheel.resetCount();
		m_progressWheel.spin();

		m_btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				NewsInterpretationViewActivity.this.finish();
				NewsInterpretationViewActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// Opens NewsViewActivity for the same id with empty filter extras, then finishes this
		// screen so back does not return here.
		m_layoutPolicyBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(NewsInterpretationViewActivity.this, NewsViewActivity.class);
				intent.putExtra("newsid", m_imsNews.m_ulNewsID);
				intent.putExtra("type", "");
				intent.putExtra("place", "");
				intent.putExtra("department", "");
				intent.putExtra("province", "");
				intent.putExtra("city", "");
				NewsInterpretationViewActivity.this.startActivity(intent);
				NewsInterpretationViewActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				NewsInterpretationViewActivity.this.finish();
			}
		});
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();

		// Registration here must stay paired with the removal in onDestroy, or this finished
		// activity keeps receiving replies.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		FetchNews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The tag must match the one set in FetchNews, or an in-flight request still delivers to
		// this destroyed screen.
		m_queue.cancelAll("newsinterpretationview");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bResult = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			
			// Returning true consumes the back key so the default handling does not finish the
			// activity a second time.
			bResult = true;

			break;
		default:
    		bResult = super.onKeyDown(keyCode, event);
    		break;
		}
		
		return bResult;
	}

	private void FetchNews() {

		JsonArrayRequest json = m_application.m_responseSuccess
				.GetNews(m_imsNews.m_ulNewsID);
		json.setTag("newsinterpretationview");
		m_queue.add(json);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {

		// Each element is parsed on its own; an exception is printed and the loop moves on to the
		// next element.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String szPacket = jsonArray.getString(i);
				CmdPacket InCmdPacket = new CmdPacket();

				InCmdPacket.SetString(szPacket);
				OnC2SReceivedPacket(InCmdPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {

		// Errors of every screen's requests arrive here; only one while the news is loading is ours.
		if (m_progressWheel.getVisibility() == View.VISIBLE) {
			m_progressWheel.setVisibility(View.GONE);
			m_progressWheel.stopSpinning();
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
		}

		try {

			JSONObject jsonObject = new JSONObject(szErrorMsg);
			String szRet = jsonObject.getString("ret");

			if (szRet != null) {
				if (szRet.equals("Empty")) {

				}
			}

		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {

		// Packets with any other namespace or command are ignored here.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_NEWS")) {
				OnFetchNews(InCmdPacket);
			}
		}
	}

	private void OnFetchNews(CmdPacket InCmdPacket) {

		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();

		m_scrollView.setVisibility(View.VISIBLE);
		m_layoutFoot.setVisibility(View.VISIBLE);
		m_imageLogo.setVisibility(View.GONE);
		
		// Copies title, date, view count and content from the packet into m_imsNews before any
		// view reads them.
		m_application.m_IMCImpl.PopCmdPacketToImsNewsInterpretation(InCmdPacket,
				m_imsNews);

		// Stops before touching views or the database if the user left while the reply was in
		// flight.
		if (isFinishing())
			return;

		m_textNews.setText(m_imsNews.m_szTitle);
		m_textTime.setText(String.format("发布时间: %s",
				CMTool.getNewsFormatedTime(m_imsNews.m_ulDate)));
		m_textViewCount.setText(String.format("浏览次数: %d",m_imsNews.m_ulViewCount));
		
		// A plain substring test, so text that merely contains the word "table" or "img" is also
		// routed to the WebView.
		if (m_imsNews.m_szContent.contains("img") || m_imsNews.m_szContent.contains("table")) {

			// 包含图片或表格
			m_textContent.setVisibility(View.GONE);
			m_webContent.setVisibility(View.VISIBLE);

			// Images are capped at the container width with proportional height, and tables are
			// forced to full width, so neither overflows the screen.
			String szContentString = CMTool.CleanHtml(m_imsNews.m_szContent).trim().replace(
					"<img", "<img style=\"max-width:100%;height:auto;\"");

			szContentString = szContentString.replace("<table",
					"<table width=\"100%\"");

			szContentString = "<span style=\"line-height:180%;word-break:break-all;\">"
					+ szContentString + "</span>";

			// Raw newlines are converted after wrapping because HTML would otherwise collapse them
			// into spaces.
			szContentString = szContentString.replace("\n", "<br/>");

			m_webContent.loadDataWithBaseURL(null, szContentString, "text/html",
					"UTF-8", null);
			m_webContent.getSettings().setDefaultFontSize(16);
			
		} else {
			// 不包含图片或表格
			m_textContent.setVisibility(View.VISIBLE);
			m_webContent.setVisibility(View.GONE);

			m_textContent.setText(m_imsNews.m_szContent.trim());
		}
		
		// The item is stored under the current local user's id.
		DBMgr.InsertImsNews(((MyApplication)getApplication()).GetLocalUserID(), m_imsNews);
		
		// Resets the scroll so a reused screen starts at the headline.
		m_scrollView.scrollTo(0, 0);
	}

	public class JavascriptInterface {

		private Context context;

		/** Instantiate the interface and set the context */
		public JavascriptInterface(Context c) {
			context = c;
		}

		/**
		 * object is passed through unchanged as "image_urls", and position selects the starting
		 * image.
		 */
		public void openImage(String object, int position) {
			Intent intent = new Intent();
			intent.putExtra("image_urls", object);
			intent.putExtra("position", position);
			
			intent.setClass(context, ShowWebImageActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	// 注入js函数监听
	private void addImageClickListener() {
		// An unreadable asset yields an empty string, in which case nothing is injected.
		String str = getFromAssets("imageload.js");
		if (!TextUtils.isEmpty(str)) {
			m_webContent.loadUrl(str);
		}
	}

	// 读取assets下的js文件
	private String getFromAssets(String fileName) {
		try {
			InputStreamReader inputReader = new InputStreamReader(
					getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String result = "";
			// Lines are joined with no separator, so a "//" comment in the asset would swallow
			// everything after it in the single string passed to loadUrl.
			while ((line = bufReader.readLine()) != null)
				result += line;

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}
}
