/*
 * Shows one news item whose id comes from the intent, then fills in its details, related items,
 * attachments and paged comments as reply packets arrive. Requests go on the application's shared
 * Volley queue under string tags, and the activity registers itself with m_responseSuccess; each
 * element of a successful reply is parsed into a CmdPacket and dispatched by namespace and command
 * in OnC2SReceivedPacket. Error replies go to OnHttpRequestError, which also handles the
 * add-favourite result while m_bFavorite is set. Each comment row carries its own action panel,
 * and m_layoutDialog tracks the one that is open so that a tap or a touch on the scroll view can
 * close it. Tagged requests are cancelled in onPause and onDestroy, and the listener is removed in
 * onDestroy.
 */
package cn.zh.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.DBMgr;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.contact.UserHeaderView;
import cn.zh.data.ImsNews;
import cn.zh.data.ImsNewsComment;
import cn.zh.data.ImsNewsFile;
import cn.zh.main.Login;
import cn.zh.view.ProgressWheel;
import cn.zh.view.imagebrowser.ShowWebImageActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ant.liao.GifView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsViewActivity extends BaseActivity implements IHttpRequest
{
	/**
	 * Request code used when opening the comment screen; onActivityResult never checks it and acts
	 * on the result code alone.
	 */
	private static final int TRANSLATE_NUMBER = 0;
	/**
	 * Result code the comment screen returns after a comment is posted; only this value makes
	 * onActivityResult reload the comment list from row 0.
	 */
	private static final int RESULT_NUMBER = 100;

	private ProgressWheel m_progressWheel;
	private ScrollView m_scrollView;
	
	private RequestQueue m_queue;
	private MyApplication m_application;
	private ImsNews m_imsNews;
	/**
	 * Local comment total. FETCH_NEWS_COMMENT_COUNT packets set it, and onActivityResult adds one
	 * after a posted comment, so the badge can change without fetching the news again.
	 */
	private long m_nCommentCount;
	/**
	 * Paging window for comment fetches: m_nStartRow is the first row requested and m_nRowCount
	 * the page size. Each bottom-of-scroll move adds the page size to the start before fetching,
	 * so with 8 the starts run 8, 16, 24.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	
	private LinearLayout m_btnBack;
	private RelativeLayout m_layoutWriteComment;
	private RelativeLayout m_layoutInterpretationEnter;
	private FrameLayout m_btnCommentMark;
	private LinearLayout m_btnOther;
	private LinearLayout m_btnFile;
	private LinearLayout m_layoutFoot;
	
	private TextView m_textCommentCount;
	private TextView m_textNews;
	private TextView m_textTime;
	private TextView m_textViewCount;
	private LinearLayout m_layoutDepartment;
	private TextView m_textDepartment;
	private LinearLayout m_layoutRegion;
	private TextView m_textRegion;
	private WebView m_webContent;
	private TextView m_textContent;
	private TextView m_textIndustry;
	private TextView m_textField;
	private LinearLayout m_layoutIndustry;
	private LinearLayout m_layoutField;

	
	private LinearLayout m_layoutFileList;
	private LinearLayout m_layoutFileContent;

	private LinearLayout m_layoutRelatedNews;
	private LinearLayout m_layoutRelatedContent;
	
	private LinearLayout m_layoutComment;
    private TextView m_textNoComment;
	private LinearLayout m_layoutCommentContent;
	private RelativeLayout m_layoutCommentMore;
	
	private PopupWindow m_popupMore;
	
	/**
	 * Set when a comment packet carries ret "empty"; while it is true, reaching the bottom no
	 * longer requests pages. A packet holding a comment clears it again.
	 */
	private boolean m_bNoMoreComment = false;
	/**
	 * Set just before the add-favourite request is queued; OnHttpRequestError uses it to recognise
	 * the favourite reply and clears it once that reply is handled.
	 */
	private boolean m_bFavorite = false;
	
	/**
	 * Holds the agree animation most recently loaded; each agree tap loads it again, so it only
	 * serves as a scratch slot.
	 */
	private Animation animation;
	
	/**
	 * The comment row's action panel that is open now, or null. Only one is tracked; a touch down
	 * on the scroll view, the close button or an action inside the panel hides it and resets this
	 * to null.
	 */
	private LinearLayout m_layoutDialog;
    
    private GifView m_viewLoad;
    private ImageView m_imageLogo;
	
	/**
	 * Binds the views and handlers first, then looks up the application, registers for replies and
	 * starts the news fetch. m_application and m_imsNews, which many handlers read, are assigned
	 * only in those last steps.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_view);
		
		m_scrollView = (ScrollView)findViewById(R.id.scroll_view);
		m_btnBack = (LinearLayout)findViewById(R.id.layout_back);
		
		m_layoutWriteComment = (RelativeLayout)findViewById(R.id.layout_write_comment);
		m_layoutInterpretationEnter = (RelativeLayout)findViewById(R.id.layout_interpretation_enter);
		m_btnCommentMark = (FrameLayout)findViewById(R.id.layout_comment_mark);
		m_btnOther = (LinearLayout)findViewById(R.id.layout_other);
		m_btnFile = (LinearLayout)findViewById(R.id.layout_file);
		
		m_layoutFoot = (LinearLayout) findViewById(R.id.layout_foot);
		m_textCommentCount = (TextView)findViewById(R.id.text_comment_count);
		
		m_textNews = (TextView)findViewById(R.id.text_news);
		m_textTime = (TextView)findViewById(R.id.text_time);
		m_textViewCount = (TextView)findViewById(R.id.text_viewcount);
		
		m_layoutDepartment = (LinearLayout)findViewById(R.id.layout_department);
		m_textDepartment = (TextView)findViewById(R.id.text_department);
		
		m_layoutRegion = (LinearLayout)findViewById(R.id.layout_region);
		m_textRegion = (TextView)findViewById(R.id.text_region);
		m_webContent = (WebView)findViewById(R.id.web_content);
		m_textContent = (TextView)findViewById(R.id.text_content);
		m_textIndustry = (TextView)findViewById(R.id.text_industry);
		m_textField = (TextView)findViewById(R.id.text_field);
		
		m_layoutIndustry = (LinearLayout)findViewById(R.id.layout_industry);
		m_layoutField = (LinearLayout)findViewById(R.id.layout_field);
	
		m_layoutFileList = (LinearLayout)findViewById(R.id.layout_file_list);
		m_layoutFileContent = (LinearLayout)findViewById(R.id.layout_file_content);
	
		m_layoutRelatedNews = (LinearLayout)findViewById(R.id.layout_related_news);
		m_layoutRelatedContent = (LinearLayout)findViewById(R.id.layout_related_content);
		
		m_layoutComment = (LinearLayout)findViewById(R.id.layout_comment);
		m_textNoComment = (TextView)findViewById(R.id.text_no_comment);
		m_layoutCommentContent = (LinearLayout)findViewById(R.id.layout_comment_content);
		m_layoutCommentMore = (RelativeLayout)findViewById(R.id.layout_comment_more);
		
		m_viewLoad = (GifView)findViewById(R.id.gif_load);
		// Animated GIF shown while the news is loading.
		m_viewLoad.setGifImage(R.drawable.loading);
		// JavaScript must be on for the image-click script that addImageClickListener injects, and
		// for page calls into the "imagelistener" bridge that JavascriptInterface.openImage
		// serves.
		m_webContent.getSettings().setJavaScriptEnabled(true);
		m_webContent.addJavascriptInterface(new JavascriptInterface(this),
				"imagelistener");
		// Injects the image script again for every resource the page loads, so images that arrive
		// later also get click handling; the script runs once per resource, not once per page.
		m_webContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				addImageClickListener();
			}
		});
		
		m_progressWheel = (ProgressWheel)findViewById(R.id.progressBarTwo);
		m_imageLogo=(ImageView)findViewById(R.id.image_logo);
		
		// The wheel keeps spinning until OnFetchNews hides it, or until OnHttpRequestError stops
		// it while it is still visible.
		m_progressWheel.resetCount();
		m_progressWheel.spin();
		
		
		// Closes the screen with the same slide-out animation that onKeyDown uses for the back
		// key.
		m_btnBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// Opens the interpretation screen for this news id with every filter extra blank, then
		// finishes, so going back from there does not return to this screen.
		m_layoutInterpretationEnter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(NewsViewActivity.this, NewsInterpretationViewActivity.class);
				intent.putExtra("newsid", m_imsNews.m_ulNewsID);

				intent.putExtra("type", "");
				intent.putExtra("place", "");
				intent.putExtra("department", "");
				intent.putExtra("province", "");
				intent.putExtra("city", "");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});
		
		// Logged-in users open the composer for a result, keyed by the web news id rather than the
		// news id. Other users get the login screen, and the compose tap is not resumed after
		// logging in.
		m_layoutWriteComment.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_application.IsLogin())
				{
					Intent intent = new Intent(NewsViewActivity.this, NewsCommentActivity.class);
					intent.putExtra("web_newsid", m_imsNews.m_ulWebNewsID);
					startActivityForResult(intent, TRANSLATE_NUMBER);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				else
				{
					Intent intent = new Intent(NewsViewActivity.this, Login.class);
	                intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		m_btnCommentMark.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Scrolls so the top of the comment section, as offset inside the scroll content,
				// reaches the top of the viewport.
				m_scrollView.scrollTo(0, m_layoutComment.getTop());
			}
		});
		
		m_btnFile.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The attachment list counts as present only when it is visible, actually shown
				// and its window has focus. OnFetchNewsFile makes it visible when the first file
				// packet arrives; otherwise a toast reports that there is nothing to download.
				if(m_layoutFileList.hasWindowFocus() && m_layoutFileList.getVisibility() == View.VISIBLE &&
						m_layoutFileList.isShown())
				{
					m_scrollView.scrollTo(0, m_layoutFileList.getTop());
				}
				else
				{
					Toast toast = Toast.makeText(NewsViewActivity.this, "没有附件可供下载", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		m_btnOther.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Every tap builds a new popup menu from scratch.
				InitMenuPopWindow();
			}
		});
		
		// The listener only watches touches and returns false, so the scroll view still scrolls
		// normally.
		m_scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
	                case MotionEvent.ACTION_DOWN: 
	                {
	                    // A touch down anywhere in the scroll view hides the comment action panel
	                    // that is open.
	                    if(m_layoutDialog != null)
	                    {
	                        m_layoutDialog.setVisibility(View.GONE);
	                        m_layoutDialog = null;
	                    }
	                    break;
	                }
                        
                    case MotionEvent.ACTION_UP:
                    	break;
                    	
                    case MotionEvent.ACTION_MOVE:
                    {
                        // Bottom test: content height <= viewport height + scroll offset. For
                        // content 2000, viewport 800 and scroll 1200, 2000 <= 2000 holds and a
                        // page is fetched. Each move event that meets the test advances the start
                        // and sends another request, until m_bNoMoreComment is set.
                        View view = m_scrollView.getChildAt(0);
                        
                        // scrolled to the bottom: load the next page of comments
                        if(view.getMeasuredHeight() <= v.getHeight() + v.getScrollY())
                        {
                            if(!m_bNoMoreComment)
                            {
                            	// Shows the loading-more row; OnFetchNewsComment, or an error
                            	// reply with ret "Empty", hides it again.
                            	m_layoutCommentMore.setVisibility(View.VISIBLE);
                            	
                            	m_nStartRow = m_nStartRow + m_nRowCount;
                            	FetchNewsCommentList();
                            }
                        }
                        break;
                    }
                }
                
                return false;
            }
        });
		
		// The application supplies the shared request queue and the reply notifier. Registering
		// adds this activity to the notifier's listeners, and onDestroy removes it.
		m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_imsNews = new ImsNews();
		// The news id comes from the "newsid" extra, or 0 when the extra is missing; the rest of
		// m_imsNews is filled when the FETCH_NEWS packet is applied.
		m_imsNews.m_ulNewsID = getIntent().getLongExtra("newsid", 0);
		FetchNews();
	}
	
	/**
	 * Acts only on RESULT_NUMBER. It clears the comment rows, restarts at row 0, counts the new
	 * comment locally, fetches again and scrolls to the comments.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_NUMBER)
		{
			m_layoutCommentContent.removeAllViews();
			m_nStartRow = 0;
			// The page size stays 7 for the rest of this screen's life, so later scroll pages
			// start at 7, 14, 21.
			m_nRowCount = 7;
			
			m_nCommentCount = m_nCommentCount + 1;
			m_textCommentCount.setText(String.valueOf(m_nCommentCount));
			
			FetchNewsCommentList();
			m_scrollView.scrollTo(0, m_layoutComment.getTop());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onPause()
	{
		// Pausing cancels only comment-page requests; the news, agree, disagree and favourite
		// requests keep running until onDestroy.
		m_queue.cancelAll("newscomment");
		super.onPause();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling these tags stops Volley from delivering their replies. Removing the listener
		// stops the shared notifier from calling into this destroyed screen.
		m_queue.cancelAll("newsview");
		m_queue.cancelAll("agreenewscomment");
		m_queue.cancelAll("disagreenewscomment");
		m_queue.cancelAll("addfavorite");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	/**
	 * The back key finishes with the same slide animation as the back button; any other key gets
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            ret = true;
        }
        else
        {
        	ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
	
	private void FetchNews()
	{
		// m_responseSuccess builds the request for this news id; the "newsview" tag lets onDestroy
		// cancel it.
		JsonArrayRequest jsonRequest = m_application.m_responseSuccess.GetNews(m_imsNews.m_ulNewsID);
		jsonRequest.setTag("newsview");
		m_queue.add(jsonRequest);
	}
	
	private void FetchNewsCommentList()
	{
		// Requests m_nRowCount comments starting at m_nStartRow for the web news id. That id is
		// known only after the FETCH_NEWS packet has been applied to m_imsNews.
		JsonArrayRequest jsonRequest = m_application.m_responseSuccess.GetNewsComment(m_imsNews.m_ulWebNewsID, m_nStartRow, m_nRowCount);
		jsonRequest.setTag("newscomment");
		m_queue.add(jsonRequest);
	}
	
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		// Each array element is a packet string. It is parsed into a CmdPacket and dispatched; an
		// element that fails is logged and skipped, and the rest are still handled.
		for (int i = 0; i < jsonArray.length(); i++) 
		{
            try  
            {
            	String str = jsonArray.getString(i); 
                CmdPacket cmdPacket = new CmdPacket();
                cmdPacket.SetString(str);
                
                OnC2SReceivedPacket(cmdPacket);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
	}
	
	public void OnHttpRequestError(String szErrorMsg)
	{
		// Favourite and comment replies come here too; only an error while the news loads stops the wheel.
		if (m_progressWheel.getVisibility() == View.VISIBLE)
		{
			m_progressWheel.setVisibility(View.GONE);
			m_progressWheel.stopSpinning();
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
		}
		try
		{
			// The error text is read as JSON with a "ret" field. Text that is not JSON, or that
			// has no "ret", throws and is only logged.
			JSONObject jsonAttrib = new JSONObject(szErrorMsg);
			
			String szRet = jsonAttrib.getString("ret");
			// A capital-E "Empty" hides the loading-more row. This check is separate from the
			// lowercase "empty" that OnFetchNewsComment reads from packets.
			if (szRet != null && szRet.equals("Empty"))
			{
				m_layoutCommentMore.setVisibility(View.GONE);
			}
			
			// While a favourite request is pending, the first reply whose ret is not "Empty" is
			// taken as its result, and the flag is cleared. An "Empty" reply leaves the flag set.
			if(m_bFavorite)
			{
				if (szRet != null && !szRet.equals("Empty"))
				{
					OnAddFavorite(szErrorMsg);
					m_bFavorite = false;
				}
			}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
    {
        // Dispatches on namespace and command, and ignores packets outside XNS_IM or with any
        // other command. Each handler gets one packet, so a reply with several related items,
        // files or comments calls the handler once per item.
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
		
        if(szXNS.equals("XNS_IM"))
        {
        	if(szCmd.equals("FETCH_NEWS"))
            {
        		OnFetchNews(InCmdPacket);
            }
        	else if(szCmd.equals("FETCH_RELATED_NEWS"))
        	{
        		OnFetchRelatedNews(InCmdPacket);
        	}
        	else if(szCmd.equals("FETCH_NEWS_FILE"))
        	{
        		OnFetchNewsFile(InCmdPacket);
        	}
        	else if(szCmd.equals("FETCH_NEWS_COMMENT"))
            {
        		OnFetchNewsComment(InCmdPacket);
            }
        	else if(szCmd.equals("FETCH_NEWS_COMMENT_COUNT"))
            {
        		OnFetchNewsCommentCount(InCmdPacket);
            }
        }
    }
	
	private void OnFetchNews(CmdPacket InCmdPacket)
	{
		// The loading UI is hidden before the isFinishing check, so the wheel stops even on a
		// screen that is closing.
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_scrollView.setVisibility(View.VISIBLE);
		m_layoutFoot.setVisibility(View.VISIBLE);
		
		m_imageLogo.setVisibility(View.GONE);
		
		// Copies the packet into the existing m_imsNews; the title, content, web news id and other
		// fields read later by handlers and clicks come from here.
		m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, m_imsNews);
		if(!isFinishing())
		{
			// The interpretation entry is shown only when the detail text is non-null and
			// non-empty.
			if(m_imsNews.m_szDetail == null)
			{
				m_layoutInterpretationEnter.setVisibility(View.GONE);
			}
			else
			{
				if(m_imsNews.m_szDetail.length() == 0)
				{
					m_layoutInterpretationEnter.setVisibility(View.GONE);
				}
				else
				{
					m_layoutInterpretationEnter.setVisibility(View.VISIBLE);
				}
			}
			m_textNews.setText(m_imsNews.m_szTitle);
			// The date goes through CMTool's news time format; the view count is printed with %d.
			m_textTime.setText(String.format("发布时间: %s", CMTool.getNewsFormatedTime(m_imsNews.m_ulDate)));
			m_textViewCount.setText(String.format("浏览次数: %d", m_imsNews.m_ulViewCount));
			
			// The department, industry and field rows are hidden when their string is empty. These
			// strings must be non-null here because equals is called on them.
			m_layoutDepartment.setVisibility(m_imsNews.m_szDepartment.equals("") ? View.GONE:View.VISIBLE);
			m_textDepartment.setText(m_imsNews.m_szDepartment);
			
			m_layoutRegion.setVisibility(View.VISIBLE);
			// A place of "中央" is shown by itself. Otherwise province, city and district are joined
			// with single spaces, so A, B, C gives "A B C".
			if(m_imsNews.m_szPlace.equals("中央"))
			{
				m_textRegion.setText("中央");
			}
			else
			{
				m_textRegion.setText(String.format("%s %s %s",  m_imsNews.m_szProvince, m_imsNews.m_szCity, m_imsNews.m_szDistrict));
			}
			
			m_textIndustry.setText(m_imsNews.m_szIndustry);
			m_layoutIndustry.setVisibility(m_imsNews.m_szIndustry.equals("") ? View.GONE:View.VISIBLE);

			m_textField.setText(m_imsNews.m_szField);
			m_layoutField.setVisibility(m_imsNews.m_szField.equals("") ? View.GONE:View.VISIBLE);

			// Content containing the substring "img" or "table" anywhere goes to the WebView; all
			// other content is shown as trimmed plain text.
			if (m_imsNews.m_szContent.contains("img") || m_imsNews.m_szContent.contains("table")) {
				m_textContent.setVisibility(View.GONE);
				m_webContent.setVisibility(View.VISIBLE);
				
				// After CleanHtml and trim, images are capped at the page width and tables
				// stretched to it. "<img src=x>" becomes "<img style="max-width:100%;height:auto;"
				// src=x>". Everything is then wrapped in a span with line height and word
				// breaking, and newlines become <br/>.
				String content = CMTool.CleanHtml(m_imsNews.m_szContent).trim();
				content = content.replace("<img", "<img style=\"max-width:100%;height:auto;\"");
				content = content.replace("<table", "<table width=\"100%\"" );
				
				content = "<span style=\"line-height:180%;word-break:break-all;\">" + content + "</span>";
				String data = content.replace("\n", "<br/>");

				m_webContent.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
				m_webContent.getSettings().setDefaultFontSize(16);
				
			} else {
				m_textContent.setVisibility(View.VISIBLE);
				m_webContent.setVisibility(View.GONE);
				m_textContent.setText(m_imsNews.m_szContent.trim());
			}
			
			// Stores the news in the local database under the current local user id.
			DBMgr.InsertImsNews(((MyApplication)getApplication()).GetLocalUserID(), m_imsNews);
			
			m_textCommentCount.setVisibility(View.VISIBLE);
			// The badge starts from the news packet's count; a later FETCH_NEWS_COMMENT_COUNT
			// packet replaces it.
			m_textCommentCount.setText(String.valueOf(m_imsNews.m_ulCommentCount));
			// Starts the new content at the top of the scroll view.
			m_scrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Reads the asset script and runs it through loadUrl, so the asset text must be something
	 * loadUrl can execute. An empty or unreadable asset skips the call.
	 */
	private void addImageClickListener() {
		String jsPath = "imageload.js";
		String js = getFromAssets(jsPath);
		if (!TextUtils.isEmpty(js)) {
			m_webContent.loadUrl(js);
		}
	}
	/**
	 * Joins the asset's lines with no separator between them, so the script must still work as one
	 * line. Any exception while reading returns "".
	 */
	private String getFromAssets(String fileName) {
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
	
	/**
	 * Bridge registered as "imagelistener"; page script calls openImage with the image URL text
	 * and the index of the tapped image. The stored context only sets the target class, while the
	 * start and transition calls go through the enclosing activity.
	 */
	public class JavascriptInterface {

		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		/**
		 * Both arguments pass through unchanged as the "image_urls" and "position" extras.
		 */
		public void openImage(String object,int position) {
			Intent intent = new Intent();
			intent.putExtra("image_urls", object);
			intent.putExtra("position", position);
			intent.setClass(context, ShowWebImageActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	private void OnFetchRelatedNews(CmdPacket InCmdPacket)
	{
		// The related-news section is shown as soon as any related packet arrives, even when the
		// cap below stops its row from being added.
		m_layoutRelatedNews.setVisibility(View.VISIBLE);
		
		ImsNews imsNews = new ImsNews();
		m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, imsNews);
		// A row is added only while the container holds two or fewer children, so it stops at
		// three children however many packets arrive; any fixed children of the layout count
		// toward that limit.
		if(m_layoutRelatedContent.getChildCount() <= 2)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.view_relatednews_list, null);	
			
			TextView textName = (TextView)view.findViewById(R.id.text_name);
			textName.setText(imsNews.m_szTitle);
			
			// The news object is stored as the view tag so the click listener can read the item it
			// belongs to.
			view.setTag(imsNews);
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ImsNews imsNews = (ImsNews)v.getTag();
					
					// Opens a new copy of this screen for the related item and copies eight filter
					// extras from the current intent, which are null where absent. This screen
					// then finishes, so hopping between related items does not grow the back
					// stack.
					Intent intent = getIntent();
					Intent newIntent = new Intent(NewsViewActivity.this, NewsViewActivity.class);
					newIntent.putExtra("newsid", imsNews.m_ulNewsID);
					
					newIntent.putExtra("type", intent.getStringExtra("type"));
					newIntent.putExtra("place", intent.getStringExtra("place"));
					newIntent.putExtra("department", intent.getStringExtra("department"));
					newIntent.putExtra("province", intent.getStringExtra("province"));
					newIntent.putExtra("city", intent.getStringExtra("city"));
					newIntent.putExtra("industry", intent.getStringExtra("industry"));
					newIntent.putExtra("field", intent.getStringExtra("field"));
					newIntent.putExtra("scale", intent.getStringExtra("scale"));
					
					startActivity(newIntent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					finish();
				}
			});
			
			m_layoutRelatedContent.addView(view);
		}
	}
	
	private void OnFetchNewsFile(CmdPacket InCmdPacket)
	{
		// Each file packet adds one attachment row; unlike related news, there is no cap.
		m_layoutFileList.setVisibility(View.VISIBLE);
		
		ImsNewsFile imsNewsFile = new ImsNewsFile();
		m_application.m_IMCImpl.PopCmdPacketToImsNewsFile(InCmdPacket, imsNewsFile);
		
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.view_news_filelist, null);	
		
		TextView textName = (TextView)view.findViewById(R.id.text_filename);
		textName.setText(imsNewsFile.m_strFileName);
		
		view.setTag(imsNewsFile);
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opening an attachment needs a login; the tagged ImsNewsFile supplies the id,
				// name, length, news id and path extras. Without a login the login screen opens
				// and the tap is not retried.
				if(m_application.IsLogin())
				{
					ImsNewsFile imsFile = (ImsNewsFile)v.getTag();
					Intent intent = new Intent(NewsViewActivity.this, NewsFileActivity.class);
					intent.putExtra("fileid", imsFile.m_ulFileID);
					intent.putExtra("filename", imsFile.m_strFileName);
					intent.putExtra("filelength", imsFile.m_ulFileLength);
					intent.putExtra("newsid", imsFile.m_ulNewsID);
					intent.putExtra("filepath", imsFile.m_strFilePath);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
				else
				{
					Intent intent = new Intent(NewsViewActivity.this, Login.class);
	                intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_layoutFileContent.addView(view);
	}
	
	private void OnFetchNewsComment(CmdPacket InCmdPacket)
	{
	    // The loading-more row is hidden first, whether the packet ends paging or holds a comment.
	    m_layoutCommentMore.setVisibility(View.GONE);
	    
	    String szRet = InCmdPacket.GetAttrib("ret");
	    // A lowercase "empty" ret ends paging. No row is added, and the no-comment text keeps its
	    // current visibility.
	    if(szRet.equals("empty"))
        {
            m_bNoMoreComment = true;
        }
	    else
	    {
	    	m_bNoMoreComment = false;
	    
	    	// Any real comment hides the no-comment text.
	    	m_textNoComment.setVisibility(View.GONE);
	    	final ImsNewsComment imsNewsComment = new ImsNewsComment();
	    	m_application.m_IMCImpl.PopCmdPacketToImsNewsComment(InCmdPacket, imsNewsComment);
	    	
	    	LayoutInflater factory = LayoutInflater.from(this);
	    	View view = factory.inflate(R.layout.view_news_comment_list, null);
	    	final LinearLayout layoutNewsComment = (LinearLayout)view.findViewById(R.id.layout_news_comment);
	    	RelativeLayout layoutPopicon = (RelativeLayout)view.findViewById(R.id.layout_popicon);
	    	UserHeaderView viewheader = (UserHeaderView)view.findViewById(R.id.view_header);
	    	
	    	TextView textUserName = (TextView)view.findViewById(R.id.text_user_name);
	    	TextView textCommentTime = (TextView)view.findViewById(R.id.text_commenttime);
	    	TextView textContent = (TextView)view.findViewById(R.id.text_content);
	    	final TextView textAgreeCount = (TextView)view.findViewById(R.id.text_digg_count);
        	final ImageView tiemOne= (ImageView)view.findViewById(R.id.image_one);        	
	    	final LinearLayout layoutCommentDialog = (LinearLayout)view.findViewById(R.id.layout_comment_dialog);
	    	LinearLayout layoutAgree = (LinearLayout)view.findViewById(R.id.layout_agree);
	    	LinearLayout layoutDisAgree = (LinearLayout)view.findViewById(R.id.layout_disagree);
	    	LinearLayout layoutComment = (LinearLayout)view.findViewById(R.id.layout_comment);
	    	ImageView btnClose = (ImageView)view.findViewById(R.id.btn_close);
	    	final TextView textAgreeCountDialog = (TextView)view.findViewById(R.id.text_agree_count_dialog);
	    	final TextView textDisAgreeCountDialog = (TextView)view.findViewById(R.id.text_disagree_count_dialog);
	    	
	    	// The header starts from the user's header field; a positive header-photo id switches
	    	// it to the photo at scale 0.8.
	    	if(imsNewsComment.m_userInfo != null)
	    	{
	    		viewheader.setHeader(imsNewsComment.m_userInfo.m_ulUserHeader);
                if(imsNewsComment.m_userInfo.m_ulHeaderPhoto > 0)
                {
                	viewheader.setHeader(m_application, imsNewsComment.m_userInfo, 0.8f);
                }
	    	}
	    	textUserName.setText(imsNewsComment.m_userInfo.m_szNickName);
	    	textCommentTime.setText(CMTool.getFormatedTime(imsNewsComment.m_ulAddTime));
	    	textContent.setText(imsNewsComment.m_szComment);
	    	textAgreeCount.setText(String.valueOf(imsNewsComment.m_ulAgree));
	    	textAgreeCountDialog.setText(String.valueOf(imsNewsComment.m_ulAgree));
	    	textDisAgreeCountDialog.setText(String.valueOf(imsNewsComment.m_ulDisAgree));
	    	
	    	// Tapping the comment body toggles the panels. If any panel is open, even another
	    	// row's, it is only closed; if none is open, this row's opens. So a tap on a second
	    	// row while the first is open just closes the first.
	    	layoutNewsComment.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_layoutDialog != null)
					{
						m_layoutDialog.setVisibility(View.GONE);
						m_layoutDialog = null;
					}
					else
					{
						layoutCommentDialog.setVisibility(View.VISIBLE);
						m_layoutDialog = layoutCommentDialog;
					}
				}
			});
	        
	    	// Quick agree on the count needs a login. The agree list held by m_IMCImpl blocks a
	    	// second agree on the same comment id for as long as that list lives. The count is
	    	// raised locally before the request is queued, so the number does not wait for the
	    	// server.
	    	textAgreeCount.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_application.IsLogin())
					{
						List<Long> agreeNewsList = m_application.m_IMCImpl.getListAgreeNews();
						if(!agreeNewsList.contains(imsNewsComment.m_ulCommentID))
						{
							agreeNewsList.add(Long.valueOf(imsNewsComment.m_ulCommentID));
							tiemOne.setVisibility(View.VISIBLE);
							animation = AnimationUtils.loadAnimation(NewsViewActivity.this, R.anim.agree);
							tiemOne.startAnimation(animation);
							// The +1 icon is hidden 2000 ms later by a Handler bound to the
							// calling thread's looper.
							new Handler().postDelayed(new Runnable(){   
								  
			                    public void run() {   
			                    // when the time is up, end the animation 
			                        tiemOne.setVisibility(View.GONE);   
			                    }   
			                }, 2000);  
							imsNewsComment.m_ulAgree = imsNewsComment.m_ulAgree + 1;
							textAgreeCount.setText(String.valueOf(imsNewsComment.m_ulAgree));
							textAgreeCountDialog.setText(String.valueOf(imsNewsComment.m_ulAgree));
							
							JsonArrayRequest m_jsonRequest = m_application.m_responseSuccess.AgreeNewsComment(imsNewsComment.m_ulCommentID);
							m_jsonRequest.setTag("agreenewscomment");
							m_queue.add(m_jsonRequest);
						}
						else
						{
							Toast toast = Toast.makeText(NewsViewActivity.this, "您已经赞过了", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					else
					{
						Intent intent = new Intent(NewsViewActivity.this, Login.class);
		                intent.putExtra("mark", "login");
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
	    	// The pop icon always opens this row's panel and closes any other open panel first.
	    	layoutPopicon.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v) {
					if(m_layoutDialog != null)
					{
						m_layoutDialog.setVisibility(View.GONE);
					}
					layoutCommentDialog.setVisibility(View.VISIBLE);
					m_layoutDialog = layoutCommentDialog;
				}
			});
	    	
	    	// Agree inside the panel closes the panel and then follows the same rule as the quick
	    	// agree on the count.
	    	layoutAgree.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_application.IsLogin())
					{
						layoutCommentDialog.setVisibility(View.GONE);
						m_layoutDialog = null;
						
						List<Long> agreeNewsList = m_application.m_IMCImpl.getListAgreeNews();
						if(!agreeNewsList.contains(imsNewsComment.m_ulCommentID))
						{
							agreeNewsList.add(Long.valueOf(imsNewsComment.m_ulCommentID));
							tiemOne.setVisibility(View.VISIBLE);
							animation = AnimationUtils.loadAnimation(NewsViewActivity.this, R.anim.agree);
							tiemOne.startAnimation(animation);
							new Handler().postDelayed(new Runnable(){   
								  
			                    public void run() {   
			                    // when the time is up, end the animation 
			                        tiemOne.setVisibility(View.GONE);   
			                    }   
			                }, 2000);  
							imsNewsComment.m_ulAgree = imsNewsComment.m_ulAgree + 1;
							textAgreeCount.setText(String.valueOf(imsNewsComment.m_ulAgree));
							textAgreeCountDialog.setText(String.valueOf(imsNewsComment.m_ulAgree));
							
							JsonArrayRequest m_jsonRequest = m_application.m_responseSuccess.AgreeNewsComment(imsNewsComment.m_ulCommentID);
							m_jsonRequest.setTag("agreenewscomment");
							m_queue.add(m_jsonRequest);
						}
						else
						{
							Toast toast = Toast.makeText(NewsViewActivity.this, "您已经赞过了", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					else
					{
						Intent intent = new Intent(NewsViewActivity.this, Login.class);
		                intent.putExtra("mark", "login");
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
	    	
	    	// Disagree closes the panel and checks a separate disagree list. It queues the
	    	// request, then raises the local disagree count and shows a toast, with no animation.
	    	layoutDisAgree.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_application.IsLogin())
					{
						layoutCommentDialog.setVisibility(View.GONE);
						m_layoutDialog = null;
						
						List<Long> disAgreeNewsList = m_application.m_IMCImpl.getListDisAgreeNews();
						if(!disAgreeNewsList.contains(imsNewsComment.m_ulCommentID))
						{
							disAgreeNewsList.add(Long.valueOf(imsNewsComment.m_ulCommentID));
							
							JsonArrayRequest m_jsonRequest = m_application.m_responseSuccess.DisAgreeNewsComment(imsNewsComment.m_ulCommentID);
							m_jsonRequest.setTag("disagreenewscomment");
							m_queue.add(m_jsonRequest);
							
							imsNewsComment.m_ulDisAgree = imsNewsComment.m_ulDisAgree + 1;
							textDisAgreeCountDialog.setText(String.valueOf(imsNewsComment.m_ulDisAgree));
							Toast toast = Toast.makeText(NewsViewActivity.this, "已踩", Toast.LENGTH_SHORT);
							toast.show();
						}
						else
						{
							Toast toast = Toast.makeText(NewsViewActivity.this, "您已经踩过了", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					else
					{
						Intent intent = new Intent(NewsViewActivity.this, Login.class);
		                intent.putExtra("mark", "login");
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
	    	
	    	// Reply sends the web news id plus the replied-to nickname and text to the composer
	    	// for a result; a posted reply makes onActivityResult reload the list.
	    	layoutComment.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_application.IsLogin())
					{
						layoutCommentDialog.setVisibility(View.GONE);
						m_layoutDialog = null;
						
						String m_commentUserName = imsNewsComment.m_userInfo.m_szNickName;
						String m_commentContent = imsNewsComment.m_szComment;
						
						Intent intent = new Intent(NewsViewActivity.this, NewsCommentActivity.class);
						intent.putExtra("web_newsid", m_imsNews.m_ulWebNewsID);
						intent.putExtra("comment_username", m_commentUserName);
						intent.putExtra("comment_content", m_commentContent);
						startActivityForResult(intent, TRANSLATE_NUMBER);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					else
					{
						Intent intent = new Intent(NewsViewActivity.this, Login.class);
		                intent.putExtra("mark", "login");
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
	    	
	    	// The close button hides this row's panel and clears the tracked panel.
	    	btnClose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					layoutCommentDialog.setVisibility(View.GONE);
					m_layoutDialog = null;
				}
			});
	    	
	    	// Tags the row with its comment object before adding it to the end of the list.
	    	view.setTag(imsNewsComment);
	    	m_layoutCommentContent.addView(view);
	    }
	}

	private void OnFetchNewsCommentCount(CmdPacket InCmdPacket)
	{
		// Replaces the local total with the packet's "count" attribute, dropping any increments
		// made locally.
		m_nCommentCount = InCmdPacket.GetAttribUL("count");
		m_textCommentCount.setText(String.valueOf(m_nCommentCount));
	}
	
	private void OnAddFavorite(String szResut)
	{
		// Matches substrings of the raw reply text, checking "ok" before "exist"; text containing
		// both counts as a success, and text with neither shows nothing.
		if(szResut.contains("ok"))
		{
			Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
		}
		else if(szResut.contains("exist"))
		{
			Toast.makeText(this, "已经收藏", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void InitMenuPopWindow()
	{
		// Builds the menu for sharing, copying the link, reporting a problem and adding a
		// favourite. The news link and share image address are fixed when the menu is built, from
		// the current news id.
		LayoutInflater factory = LayoutInflater.from(this);
		View popView = factory.inflate(R.layout.view_news_content_menu, null);
		LinearLayout layoutCancle = (LinearLayout)popView.findViewById(R.id.layout_cancle);
		LinearLayout layoutShare = (LinearLayout)popView.findViewById(R.id.layout_share);
		
		LinearLayout layoutShareWechat = (LinearLayout)popView.findViewById(R.id.layout_share_wechat);
		LinearLayout layoutShareWechatCircle = (LinearLayout)popView.findViewById(R.id.lauout_share_wechat_circle);
		LinearLayout layoutShareSina = (LinearLayout)popView.findViewById(R.id.layout_share_sina);
		LinearLayout layoutShareQzone = (LinearLayout)popView.findViewById(R.id.lauout_share_qzone);
		
		LinearLayout layoutCollect = (LinearLayout)popView.findViewById(R.id.layout_collect);
		LinearLayout layoutCopyLink = (LinearLayout)popView.findViewById(R.id.layout_copy_link);
		LinearLayout layoutBUg = (LinearLayout)popView.findViewById(R.id.layout_bug);
		
		// The news id is formatted with %d into the page address, so id 42 appears as newsid=42.
		final String szNewsUri = String.format("http://m.newsportal.example/NewsView.aspx?newsid=%d", m_imsNews.m_ulNewsID);
		final String szImageUri = String.format("http://app.newsportal.example/sharelogo.png");
		layoutShare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupMore.dismiss();				
				ShareSDK.initSDK(NewsViewActivity.this);
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				// 定义通知栏上图标和标题
				oks.setNotification(R.drawable.notify, getString(R.string.app_name));
				oks.setTitle(m_imsNews.m_szTitle);
				oks.setTitleUrl(szNewsUri);
				
				// Content over 100 characters is cut to its first 100. Both branches append "..."
				// plus the see-details label and the link, so short text ends with "..." as well.
				// A 250-character text keeps characters 0 to 99 and then the suffix.
				if(m_imsNews.m_szContent.length() > 100)
					oks.setText(m_imsNews.m_szContent.substring(0, 100) + "... 查看详情："+szNewsUri);
				else
					oks.setText(m_imsNews.m_szContent + "... 查看详情："+szNewsUri);
				oks.setImageUrl(szImageUri);
				oks.setUrl(szNewsUri);
				oks.setSite(getString(R.string.app_name));
				oks.setSiteUrl(String.format("http://www.newsportal.example/"));
				oks.show(NewsViewActivity.this);
			}
		});
		
		layoutShareWechat.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupMore.dismiss();				
				ShareSDK.initSDK(NewsViewActivity.this);
		    	// The Wechat, WechatMoments and QZone handlers each build a SinaWeibo.ShareParams
		    	// and pass it to the chosen platform's share. The Wechat and WechatMoments calls
		    	// share a webpage with the title, full text, image and link.
		    	SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		        sp.setTitle(m_imsNews.m_szTitle);
		    	sp.setText(m_imsNews.m_szContent);
		        sp.setImageUrl(szImageUri);
		        sp.setUrl(szNewsUri);
		        sp.setShareType(Platform.SHARE_WEBPAGE);
		        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
		        wechat.share(sp);   
			}
		});
		
		layoutShareWechatCircle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupMore.dismiss();				
				ShareSDK.initSDK(NewsViewActivity.this);
		    	SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		        sp.setTitle(m_imsNews.m_szTitle);
		    	sp.setText(m_imsNews.m_szContent);
		    	sp.setImageUrl(szImageUri);
		        sp.setUrl(szNewsUri);
		        sp.setShareType(Platform.SHARE_WEBPAGE);
		        Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
		        wechat.share(sp);   
			}
		});
		
		layoutShareSina.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupMore.dismiss();				
				ShareSDK.initSDK(NewsViewActivity.this);
		    	// The Sina path sets only the text and the image; the text follows the same
		    	// 100-character rule as the one-key share.
		    	SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		    	if(m_imsNews.m_szContent.length() > 100)
					sp.setText(m_imsNews.m_szContent.substring(0, 100) + "... 查看详情："+szNewsUri);
				else
					sp.setText(m_imsNews.m_szContent + "... 查看详情："+szNewsUri);
		    	sp.setImageUrl(szImageUri);
		        Platform weibo = ShareSDK.getPlatform (SinaWeibo.NAME);
		        weibo.share(sp);     
			}
		});
		
		layoutShareQzone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupMore.dismiss();				
				ShareSDK.initSDK(NewsViewActivity.this);
		    	// The QZone path adds the title link, site name and site address to the full text
		    	// and image.
		    	SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
		        sp.setTitle(m_imsNews.m_szTitle);
		        sp.setTitleUrl(szNewsUri);
		    	sp.setText(m_imsNews.m_szContent);
		    	sp.setImageUrl(szImageUri);
				sp.setSite("新闻速递");
				sp.setSiteUrl(String.format("http://www.newsportal.example/"));
		        Platform qzone = ShareSDK.getPlatform (QZone.NAME);
		        qzone.share(sp);
			}
		});
		
		layoutCopyLink.setOnClickListener(new OnClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				// The deprecated android.text.ClipboardManager stores the link as plain text, and
				// the popup is dismissed after the toast.
				ClipboardManager clipboardManager = (ClipboardManager)getSystemService (CLIPBOARD_SERVICE );
				clipboardManager.setText(szNewsUri);
				Toast toast = Toast.makeText(NewsViewActivity.this, "复制链接成功", Toast.LENGTH_SHORT);
				toast.show();
				
				m_popupMore.dismiss();
			}
		});
		
		layoutBUg.setOnClickListener(new OnClickListener()
		{
		    @Override  
			public void onClick(View v) { 
		    	m_popupMore.dismiss();
		    	// The index of the tapped row, which, picks one of these three reason texts.
		    	final String[] items =new String[]{"正文，图片缺失或错误","内容有误","重复信息"}; 
				
		    	Dialog alertDialog = new AlertDialog.Builder(NewsViewActivity.this) 
		        .setAdapter(new ArrayAdapter<String>(NewsViewActivity.this, R.layout.bugreport_item, items), 
		        	new DialogInterface.OnClickListener() 
		        	{ 
		                @Override  
		                public void onClick(DialogInterface dialog, int which) 
		                { 
		                	String szProduct = "Android客户端";
		                	// The feedback joins "newsid:", the id and the reason with no
		                	// separator. The email argument carries "userid:" plus the local user
		                	// id, and the product label is fixed.
		                	String szFeedback = "newsid:"+ m_imsNews.m_ulNewsID + items[which];
		                	String szEmail = "userid:"+m_application.GetLocalUserID();
		                	m_application.m_IMCImpl.SendFeedback(szFeedback, szEmail, szProduct);
		                	Toast toast = Toast.makeText(NewsViewActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT);
		        			toast.show();
		                } 
		        } ) 
		        .setNegativeButton("取消",null) 
		        .create(); 
		    	alertDialog.show(); 
		    }
		});
		
		layoutCollect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Adding a favourite needs a login. m_bFavorite is set before queueing so that the
				// reply, which this class handles in OnHttpRequestError, reaches OnAddFavorite.
				if(m_application.IsLogin())
				{
					m_popupMore.dismiss();
					m_bFavorite = true;
					JsonArrayRequest m_jsonRequest = m_application.m_responseSuccess.AddFavorite(m_application.m_szSessionId, m_imsNews.m_ulNewsID);
					m_jsonRequest.setTag("addfavorite");
					m_queue.add(m_jsonRequest);
				}
				else
				{
					Intent intent = new Intent(NewsViewActivity.this, Login.class);
	                intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		layoutCancle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_popupMore.dismiss();
			}
		});
		
		// The popup fills the screen. The second background, ARGB 0xb0000000 (black at about 69%
		// opacity), replaces the transparent one and dims the screen behind the menu.
		m_popupMore = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		m_popupMore.setBackgroundDrawable(new ColorDrawable(0x00000000));
		m_popupMore.setAnimationStyle(R.style.AnimBottom);
		 
		ColorDrawable dw = new ColorDrawable(0xb0000000); 
		m_popupMore.setBackgroundDrawable(dw); 
		// The back-button view serves only as the anchor for the window; the menu appears at the
		// bottom centre. Focus and outside touch are set after showing, and update() applies them
		// to the popup already on screen.
		m_popupMore.showAtLocation((View) findViewById(R.id.btn_back), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		m_popupMore.setFocusable(true);
		m_popupMore.setOutsideTouchable(true);
		m_popupMore.update();
	}
}
