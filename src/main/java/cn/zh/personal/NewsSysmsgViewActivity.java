/*
 * Shows one notice fetched from the server and the files attached to it. onCreate starts a
 * spinner, registers this activity for packets and asks for the news whose id came in the
 * "web_newsid" extra. The FETCH_WEB_NEWS reply fills the header rows and the body, then requests
 * the attachments. Each FETCH_NEWS_FILE reply appends one clickable file row. Bodies that contain
 * "img" or "table" go to a WebView, where an injected asset script can report image taps back
 * through the JavascriptInterface.
 */
package cn.zh.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.data.ImsNewsFile;
import cn.zh.news.NewsFileActivity;
import cn.zh.view.ProgressWheel;
import cn.zh.view.imagebrowser.ShowWebImageActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Gets server replies through OnC2SReceivedPacket once added as a packet listener of
 * MyApplication.
 */
public class NewsSysmsgViewActivity extends BaseActivity implements
		IPacketNotify {
	private TextView m_editTitle, m_textNews, m_textType, m_textTime,
			m_textViewCount, m_textDepartment, m_textRegion, m_textContent,
			m_textIndustry, m_textField;

	private LinearLayout m_layoutType, m_layoutDepartment, m_layoutRegion,
			m_layoutIndustry, m_layoutField, m_layoutFileList,
			m_layoutFileContent;
	private Button m_btnBack;
	private MyApplication m_application;
	/**
	 * Set on each FETCH_WEB_NEWS reply; its m_ulNewsID is the key for the attachment request.
	 */
	private ImsNews m_imsNews;
	private WebView m_webContent;
	private ProgressWheel m_progressWheel;
	private ImageView m_imageLogo;

	private ScrollView m_viewScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_history_view);

		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_textNews = (TextView) findViewById(R.id.text_news);
		m_layoutType = (LinearLayout) findViewById(R.id.layout_type);
		m_textType = (TextView) findViewById(R.id.text_type);
		m_textTime = (TextView) findViewById(R.id.text_time);
		m_textViewCount = (TextView) findViewById(R.id.text_viewcount);
		m_layoutDepartment = (LinearLayout) findViewById(R.id.layout_department);
		m_textDepartment = (TextView) findViewById(R.id.text_department);
		m_layoutRegion = (LinearLayout) findViewById(R.id.layout_region);
		m_textRegion = (TextView) findViewById(R.id.text_region);
		m_textContent = (TextView) findViewById(R.id.text_content);
		m_webContent = (WebView) findViewById(R.id.web_content);
		m_textIndustry = (TextView) findViewById(R.id.text_industry);
		m_textField = (TextView) findViewById(R.id.text_field);
		m_layoutIndustry = (LinearLayout) findViewById(R.id.layout_industry);
		m_layoutField = (LinearLayout) findViewById(R.id.layout_field);
		m_viewScroll = (ScrollView) findViewById(R.id.scroll);

		m_btnBack = (Button) findViewById(R.id.button_back);

		m_layoutFileList = (LinearLayout) findViewById(R.id.layout_file_list);
		m_layoutFileContent = (LinearLayout) findViewById(R.id.layout_file_content);

		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView) findViewById(R.id.image_logo);

		// Keeps spinning until OnFetchWebNews hides the wheel and the logo and shows the scroll
		// view.
		m_progressWheel.resetCount();
		m_progressWheel.spin();
		m_editTitle.setText("通知公告");

		// JavaScript must be on for the injected imageload script to run and call openImage on the
		// object named "imagelistener".
		m_webContent.getSettings().setJavaScriptEnabled(true);
		m_webContent.addJavascriptInterface(new JavascriptInterface(this),
				"imagelistener");
		m_webContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// onLoadResource fires for every resource the page loads, so the asset is read and
				// injected again each time, for example once per image.
				AddImageClickListener();
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		m_application = (MyApplication) getApplication();
		// Registered before the request is sent so the reply cannot arrive unheard; a missing
		// extra sends id 0.
		m_application.AddPacketNotifyListener(this);
		m_application.m_IMCImpl.FetchWebNews(getIntent().getLongExtra(
				"web_newsid", 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops packet delivery to a destroyed activity; this pairs with the registration in
		// onCreate.
		m_application.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		// Back is consumed here so the exit uses the same slide-out animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		// Packets from any other namespace or command are ignored; both expected replies come
		// through this one callback.
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_WEB_NEWS")) {
				OnFetchWebNews(InCmdPacket);
			} else if (szCmd.equals("FETCH_NEWS_FILE")) {
				OnFetchNewsFile(InCmdPacket);
			}
		}
	}

	private void OnFetchWebNews(CmdPacket InCmdPacket) {
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		m_viewScroll.setVisibility(View.VISIBLE);

		m_imsNews = new ImsNews();
		// The fields of the fresh ImsNews are filled from the packet; the equals("") tests below
		// need those strings to be non-null.
		m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, m_imsNews);

		m_layoutType.setVisibility(m_imsNews.m_szType.equals("") ? View.GONE
				: View.VISIBLE);
		m_textType.setText(m_imsNews.m_szType);
		m_textNews.setText(m_imsNews.m_szTitle);
		m_textTime.setText(String.format("发布时间: %s",
				CMTool.getNewsFormatedTime(m_imsNews.m_ulDate)));
		m_textViewCount.setText(String.format("浏览次数: %d",
				m_imsNews.m_ulViewCount));

		m_layoutDepartment
				.setVisibility(m_imsNews.m_szDepartment.equals("") ? View.GONE
						: View.VISIBLE);
		m_textDepartment.setText(m_imsNews.m_szDepartment);

		// The region row is always shown: the place alone when it is "中央", otherwise province and
		// city joined by a space.
		m_layoutRegion.setVisibility(View.VISIBLE);
		if (m_imsNews.m_szPlace.equals("中央")) {
			m_textRegion.setText("中央");
		} else {
			m_textRegion.setText(String.format("%s %s", m_imsNews.m_szProvince,
					m_imsNews.m_szCity));
		}

		m_textIndustry.setText(m_imsNews.m_szIndustry);
		m_layoutIndustry
				.setVisibility(m_imsNews.m_szIndustry.equals("") ? View.GONE
						: View.VISIBLE);

		m_textField.setText(m_imsNews.m_szField);
		m_layoutField.setVisibility(m_imsNews.m_szField.equals("") ? View.GONE
				: View.VISIBLE);

		// A plain substring test, so "table" anywhere in the text, even outside a tag, also
		// selects the WebView path.
		if (m_imsNews.m_szContent.contains("img")
				|| m_imsNews.m_szContent.contains("table")) {
			m_textContent.setVisibility(View.GONE);
			m_webContent.setVisibility(View.VISIBLE);

			// Images are capped to the view width and tables are stretched to it, so wide content
			// does not scroll sideways.
			String szContentString = CMTool.CleanHtml(m_imsNews.m_szContent).trim().replace(
					"<img", "<img style=\"max-width:100%;height:auto;\"");
			szContentString = szContentString.replace("<table",
					"<table width=\"100%\"");
			szContentString = "<span style=\"line-height:180%;word-break:break-all;\">"
					+ szContentString + "</span>";

			// Runs after wrapping, so every newline in the markup, including one between tags,
			// becomes a visible line break.
			szContentString = szContentString.replace("\n", "<br/>");

			// A null base URL leaves relative links unresolved, so only absolute image URLs load.
			m_webContent.loadDataWithBaseURL(null, szContentString, "text/html",
					"UTF-8", null);
			m_webContent.getSettings().setDefaultFontSize(16);

		} else {
			m_textContent.setVisibility(View.VISIBLE);
			m_webContent.setVisibility(View.GONE);
			m_textContent.setText(m_imsNews.m_szContent.trim());
		}

		m_textContent.setText(m_imsNews.m_szContent.trim());
		m_viewScroll.scrollTo(0, 0);

		// Attachments are requested only after the news is parsed, since the request needs its id.
		m_application.m_IMCImpl.FetchNewsFile(m_imsNews.m_ulNewsID);
	}

	private void AddImageClickListener() {
		String imageloadJS = GetFromAssets("imageload.js");
		// GetFromAssets returns "" on any failure, and then nothing is injected.
		if (!TextUtils.isEmpty(imageloadJS)) {
			m_webContent.loadUrl(imageloadJS);
		}
	}

	// 供 addJavascriptInterface() 注册的图片点击接口
	public class JavascriptInterface {

		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		// js 通过该方法传入图片 url 并打开图片浏览
		public void openImage(String object, int position) {
			Intent intent = new Intent();
			intent.putExtra("image_urls", object);
			intent.putExtra("position", position);
			intent.setClass(context, ShowWebImageActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * Joins the lines with no separator, so the result is one line; any exception is printed and
	 * gives "".
	 */
	private String GetFromAssets(String fileName) {
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources()
					.getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String Result = "";
			while ((line = bufReader.readLine()) != null)
				Result += line;
			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void OnFetchNewsFile(CmdPacket InCmdPacket) {
		// Each reply adds one row to m_layoutFileContent and none are removed, so the list grows
		// by one row per attachment packet.
		m_layoutFileList.setVisibility(View.VISIBLE);

		ImsNewsFile imsNewsFile = new ImsNewsFile();
		m_application.m_IMCImpl.PopCmdPacketToImsNewsFile(InCmdPacket,
				imsNewsFile);

		View view = LayoutInflater.from(this).inflate(
				R.layout.view_news_filelist, null);
		TextView textName = (TextView) view.findViewById(R.id.text_filename);
		textName.setText(imsNewsFile.m_strFileName);
		// The file rides on the row's tag, so the listener reads it back from the tapped view.
		view.setTag(imsNewsFile);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImsNewsFile imsFile = (ImsNewsFile) v.getTag();
				Intent intent = new Intent(NewsSysmsgViewActivity.this,
						NewsFileActivity.class);
				intent.putExtra("fileid", imsFile.m_ulFileID);
				intent.putExtra("filename", imsFile.m_strFileName);
				intent.putExtra("filelength", imsFile.m_ulFileLength);
				intent.putExtra("newsid", imsFile.m_ulNewsID);
				intent.putExtra("filepath", imsFile.m_strFilePath);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutFileContent.addView(view);
	}
}
