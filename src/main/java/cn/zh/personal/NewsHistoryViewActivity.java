/*
 * Shows one news item by its id. onCreate registers for replies on the application's response
 * listener and queues one GetNews request tagged "newshistoryview". Replies arrive in
 * OnHttpRequestSuccess and are split by command. FETCH_NEWS fills the header fields and the body
 * and swaps the progress wheel for the content. Each FETCH_NEWS_FILE appends one clickable
 * attachment row that opens NewsFileActivity. onDestroy cancels the tagged request and
 * unregisters.
 */
package cn.zh.personal;

import org.json.JSONArray;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.data.ImsNewsFile;
import cn.zh.news.NewsFileActivity;
import cn.zh.view.ProgressWheel;

/**
 * One news item opened from the favourites, the reading history or the shake (extras newsid, typemark:
 * "favorite", "history", "shake"): it is fetched by its id (GetNews) and shown as NewsSysmsgViewActivity shows a
 * notice, with its attached files.
 */
public class NewsHistoryViewActivity extends BaseActivity implements IHttpRequest
{
	private MyApplication	m_app;
	private RequestQueue	m_queue;
	/**
	 * Read from the "newsid" extra, which defaults to 0. Replies carrying any other newsid are
	 * ignored.
	 */
	private long			m_ulNewsID;
	private ImsNews			m_imsNews;
	private TextView		m_textNews, m_textType, m_textTime, m_textViewCount, m_textDepartment, m_textRegion,
							m_textContent, m_textIndustry, m_textField;
	private LinearLayout	m_layoutType, m_layoutDepartment, m_layoutIndustry, m_layoutField, m_layoutFileList,
							m_layoutFileContent;
	private WebView			m_webContent;
	private ScrollView		m_viewScroll;
	private ProgressWheel	m_progressWheel;
	private ImageView		m_imageLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_history_view);

		m_textNews = (TextView)findViewById(R.id.text_news);
		m_layoutType = (LinearLayout)findViewById(R.id.layout_type);
		m_textType = (TextView)findViewById(R.id.text_type);
		m_textTime = (TextView)findViewById(R.id.text_time);
		m_textViewCount = (TextView)findViewById(R.id.text_viewcount);
		m_layoutDepartment = (LinearLayout)findViewById(R.id.layout_department);
		m_textDepartment = (TextView)findViewById(R.id.text_department);
		m_textRegion = (TextView)findViewById(R.id.text_region);
		m_textContent = (TextView)findViewById(R.id.text_content);
		m_webContent = (WebView)findViewById(R.id.web_content);
		m_textIndustry = (TextView)findViewById(R.id.text_industry);
		m_textField = (TextView)findViewById(R.id.text_field);
		m_layoutIndustry = (LinearLayout)findViewById(R.id.layout_industry);
		m_layoutField = (LinearLayout)findViewById(R.id.layout_field);
		m_viewScroll = (ScrollView)findViewById(R.id.scroll);
		m_layoutFileList = (LinearLayout)findViewById(R.id.layout_file_list);
		m_layoutFileContent = (LinearLayout)findViewById(R.id.layout_file_content);
		m_progressWheel = (ProgressWheel)findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView)findViewById(R.id.image_logo);

		// A missing typemark, or "shake", gives the plain "资讯" title.
		String szMark = getIntent().getStringExtra("typemark");
		((TextView)findViewById(R.id.edit_text)).setText("favorite".equals(szMark) ? "我的收藏"
				: "history".equals(szMark) ? "历史记录" : "资讯");
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// The content stays hidden behind the spinning wheel until FETCH_NEWS arrives or the
		// request fails.
		m_viewScroll.setVisibility(View.INVISIBLE);
		m_progressWheel.resetCount();
		m_progressWheel.spin();

		m_ulNewsID = getIntent().getLongExtra("newsid", 0);
		m_app = (MyApplication)getApplication();
		m_queue = m_app.getmRequestQueue();
		// Registered before the request is queued, so its reply cannot arrive unheard.
		m_app.m_responseSuccess.AddPacketNotifyListener(this);
		JsonArrayRequest request = m_app.m_responseSuccess.GetNews(m_ulNewsID);
		request.setTag("newshistoryview");
		m_queue.add(request);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				CmdPacket packet = new CmdPacket();
				packet.SetString(jsonArray.getString(i));
				// Both reply kinds must be XNS_IM and carry this item's newsid. Packets for other
				// pages on the shared listener fall through. A packet that fails to parse is
				// skipped.
				if (!packet.GetXns().equals("XNS_IM") || packet.GetAttribUL("newsid") != m_ulNewsID)
					continue;
				if (packet.GetCmd().equals("FETCH_NEWS"))
					OnFetchNews(packet);
				else if (packet.GetCmd().equals("FETCH_NEWS_FILE"))
					OnFetchNewsFile(packet);
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		// Only an error while the wheel is still visible, meaning before the item was shown, shows
		// the failure toast; a later error leaves the page as it is.
		if (m_progressWheel.getVisibility() == View.VISIBLE)
		{
			m_progressWheel.stopSpinning();
			m_progressWheel.setVisibility(View.GONE);
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void OnFetchNews(CmdPacket InCmdPacket)
	{
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		m_viewScroll.setVisibility(View.VISIBLE);

		m_imsNews = new ImsNews();
		m_app.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, m_imsNews);
		// An empty string hides the whole labelled row for a field, here and for the department,
		// industry and field rows.
		m_layoutType.setVisibility(m_imsNews.m_szType.equals("") ? View.GONE : View.VISIBLE);
		m_textType.setText(m_imsNews.m_szType);
		m_textNews.setText(m_imsNews.m_szTitle);
		m_textTime.setText(String.format("发布时间: %s", CMTool.getNewsFormatedTime(m_imsNews.m_ulDate)));
		m_textViewCount.setText(String.format("浏览次数: %d", m_imsNews.m_ulViewCount));
		m_layoutDepartment.setVisibility(m_imsNews.m_szDepartment.equals("") ? View.GONE : View.VISIBLE);
		m_textDepartment.setText(m_imsNews.m_szDepartment);
		// For "中央" the region is just that word; otherwise it is province and city separated by a
		// space.
		m_textRegion.setText(m_imsNews.m_szPlace.equals("中央") ? "中央"
				: String.format("%s %s", m_imsNews.m_szProvince, m_imsNews.m_szCity));
		m_textIndustry.setText(m_imsNews.m_szIndustry);
		m_layoutIndustry.setVisibility(m_imsNews.m_szIndustry.equals("") ? View.GONE : View.VISIBLE);
		m_textField.setText(m_imsNews.m_szField);
		m_layoutField.setVisibility(m_imsNews.m_szField.equals("") ? View.GONE : View.VISIBLE);

		String szContent = m_imsNews.m_szContent.trim();
		// The body goes to the WebView when the trimmed text contains "img" or "table" anywhere,
		// even as plain words; anything else is shown as plain text.
		if (szContent.contains("img") || szContent.contains("table"))
		{
			m_textContent.setVisibility(View.GONE);
			m_webContent.setVisibility(View.VISIBLE);
			// Images are scaled down to the view width, and tables stretch to the full width.
			szContent = szContent.replace("<img", "<img style=\"max-width:100%;height:auto;\"")
					.replace("<table", "<table width=\"100%\"");
			szContent = "<span style=\"line-height:180%;word-break:break-all;\">" + szContent + "</span>";
			// HTML ignores bare newlines, so they become <br/> to keep line breaks. There is no
			// base URL, so relative links in the body do not resolve.
			m_webContent.loadDataWithBaseURL(null, szContent.replace("\n", "<br/>"), "text/html", "UTF-8", null);
		}
		else
		{
			m_textContent.setVisibility(View.VISIBLE);
			m_webContent.setVisibility(View.GONE);
			m_textContent.setText(szContent);
		}
		// Returns to the top in case the scroll view kept an earlier position.
		m_viewScroll.scrollTo(0, 0);
	}

	/**
	 * Called once per FETCH_NEWS_FILE packet. Each call shows the file section and appends one
	 * row, so two packets make two rows.
	 */
	private void OnFetchNewsFile(CmdPacket InCmdPacket)
	{
		m_layoutFileList.setVisibility(View.VISIBLE);
		ImsNewsFile imsNewsFile = new ImsNewsFile();
		m_app.m_IMCImpl.PopCmdPacketToImsNewsFile(InCmdPacket, imsNewsFile);
		View view = LayoutInflater.from(this).inflate(R.layout.view_news_filelist, null);
		((TextView)view.findViewById(R.id.text_filename)).setText(imsNewsFile.m_strFileName);
		// The row carries its file as its tag, and the click listener reads the file back from the
		// clicked view.
		view.setTag(imsNewsFile);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImsNewsFile imsFile = (ImsNewsFile)v.getTag();
				Intent intent = new Intent(NewsHistoryViewActivity.this, NewsFileActivity.class);
				intent.putExtra("fileid", imsFile.m_ulFileID);
				intent.putExtra("filename", imsFile.m_strFileName);
				intent.putExtra("filelength", imsFile.m_ulFileLength);
				intent.putExtra("newsid", imsFile.m_ulNewsID);
				intent.putExtra("filepath", imsFile.m_strFilePath);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutFileContent.addView(view);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The same tag used in onCreate, so only this page's request is cancelled.
		m_queue.cancelAll("newshistoryview");
		m_app.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
