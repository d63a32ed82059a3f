/*
 * Shows the detail page for one technology supply or demand entry, named by the "technologyid" and
 * "technologytype" intent extras. onCreate wires the views and contact buttons, registers the
 * activity as a packet listener with the application and with its m_responseSuccess helper, then
 * queues a fetch request tagged "technologyview". A JSON array reply reaches OnHttpRequestSuccess,
 * which wraps each string in a CmdPacket for OnC2SReceivedPacket, and that method routes
 * FETCH_TECHNOLOGY, FETCH_USER_BASEINFO and ADD_TEMP_FRIEND packets to handlers that fill
 * m_imsTechnologyInfo or m_imsUserInfo and update the screen. The contact buttons act on whatever
 * m_imsUserInfo holds when tapped. onDestroy cancels the tagged requests and removes both listener
 * registrations.
 */
package cn.zh.technology;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.contact.UserChatActivity;
import cn.zh.data.ImsTechnologyInfo;
import cn.zh.data.ImsUserInfo;
import cn.zh.main.Login;
import cn.zh.view.imagebrowser.ShowWebImageActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class TechnologyViewActivity extends BaseActivity implements IHttpRequest,IPacketNotify {

	/**
	 * Filled in place by PopCmdPacketToImsTechnologyInfo; only its ID is set before the fetch,
	 * from the intent extra.
	 */
	private ImsTechnologyInfo   m_imsTechnologyInfo;
	
	/**
	 * Contact for the entry, starting empty and filled by OnFetchUserBaseInfo; the call, SMS and
	 * chat handlers all read it.
	 */
	private ImsUserInfo	        m_imsUserInfo;
	
	private TextView            m_textName;   
	private TextView            m_textTime;
	private TextView            m_textViewCount;   
	private TextView            m_textIndustry;
	private TextView            m_textField;
	private TextView            m_textKeyWord;
	private WebView             m_webBrief;
	/**
	 * Holds the extra label/value rows built from m_szOther and is hidden when that text is null
	 * or empty.
	 */
	private LinearLayout        m_layoutDivider;
	
	private TextView            m_textContactName;
	private TextView            m_textContactTelephone;   
	private TextView            m_textContactMobile;
	private TextView            m_textContactEmail;
	private TextView            m_textContactAddress;
	
	private LinearLayout        m_layoutCall;
	private LinearLayout        m_layoutSMS;
	private LinearLayout        m_layoutIM;
	
	private Button              m_btnBack;
	private TextView            m_editText;
    
	private MyApplication         m_app;
	/**
	 * Shared queue from the application; requests from this screen carry the "technologyview" tag
	 * so onDestroy can cancel them together.
	 */
	private RequestQueue          m_queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_technology_view);
		
		m_imsTechnologyInfo   = new ImsTechnologyInfo();
		m_imsUserInfo	      = new ImsUserInfo();
		
		m_imsTechnologyInfo.m_szTechnologyID = getIntent().getStringExtra( "technologyid" ); 
		String szTechnologyType     		 = getIntent().getStringExtra( "technologytype" ); 
		
		m_textName           = (TextView) findViewById(R.id.text_name);
		m_textTime           = (TextView) findViewById(R.id.text_time);
		m_textViewCount      = (TextView) findViewById(R.id.text_viewcount);
		m_textIndustry       = (TextView) findViewById(R.id.text_industry);
		m_textField          = (TextView) findViewById(R.id.text_field);
		m_textKeyWord        = (TextView) findViewById(R.id.text_keyword);
		m_layoutDivider      = (LinearLayout) findViewById(R.id.layout_info_divider);
        
		m_textContactName      = (TextView) findViewById(R.id.text_contactname);
		m_textContactTelephone = (TextView) findViewById(R.id.text_telephone);
		m_textContactMobile    = (TextView) findViewById(R.id.text_mobile);
		m_textContactEmail     = (TextView) findViewById(R.id.text_email);
		m_textContactAddress   = (TextView) findViewById(R.id.text_address);

		m_layoutCall           = (LinearLayout) findViewById(R.id.layout_call);
		m_layoutSMS            = (LinearLayout) findViewById(R.id.layout_sms);
		m_layoutIM             = (LinearLayout) findViewById(R.id.layout_im);
		
		m_btnBack              = (Button )findViewById(R.id.button_back);
		m_editText             = (TextView) findViewById(R.id.edit_text);
		
		m_webBrief             = (WebView) findViewById(R.id.web_brief);
		// JavaScript is enabled so the script injected from assets can run in the page, and the
		// JavascriptInterface object is exposed to page scripts under the name "imagelistener".
		m_webBrief.getSettings().setJavaScriptEnabled(true);
		m_webBrief.addJavascriptInterface(new JavascriptInterface(this), "imagelistener");
		m_webBrief.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onLoadResource(WebView view, String url) 
			{
				super.onLoadResource(view, url);
				// The asset script is injected again on every resource load, not once per page, so
				// it runs after each image or other resource arrives.
				addImageClickListener();
			}
		});
		
		// Only the exact value "supply" picks the supply label; every other value shows the demand
		// label.
		if( szTechnologyType.equals("supply") )
			m_editText.setText("技术供应");
		else
			m_editText.setText("技术需求");
		
		
		m_app=(MyApplication)getApplication();
		m_app.AddPacketNotifyListener(this);
		m_queue = m_app.getmRequestQueue();
		// Registered both with the application and with m_responseSuccess; onDestroy removes both,
		// and leaving either in place would keep this activity receiving packets.
		m_app.m_responseSuccess.AddPacketNotifyListener(this);
		
		//返回
		m_btnBack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right); 
			}
		});
		
		//拨打电话并打开拨号界面
		m_layoutCall.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Both numbers must be non-null before the emptiness checks below.
				if( m_imsUserInfo.m_szTelephone == null || m_imsUserInfo.m_szMobile == null )
					return;
				
				if( !m_imsUserInfo.m_szTelephone.equals("") || !m_imsUserInfo.m_szMobile.equals("") )
				{
					String szDialNum = "";
					// The telephone is preferred, but dashes are ignored when judging it, so a
					// telephone of only "-" falls back to the mobile; if the mobile is also empty,
					// the dialer opens with a bare "tel:".
					if( !m_imsUserInfo.m_szTelephone.replace("-", "").equals("") )
						szDialNum = m_imsUserInfo.m_szTelephone;
					else if( !m_imsUserInfo.m_szMobile.equals("") )
						szDialNum = m_imsUserInfo.m_szMobile;
					
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + szDialNum));  
				    startActivity(intent);
				    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left); 
				}
			}
		});
		
		//发送短信并打开短信界面
		m_layoutSMS.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Messages go only to the mobile number; the messaging screen opens with an empty
				// body and that address filled in.
				if(m_imsUserInfo.m_szMobile != null && !m_imsUserInfo.m_szMobile.equals("") )
				{
					Intent it = new Intent(Intent.ACTION_VIEW);  
			        it.putExtra("sms_body", ""); 
			        it.putExtra("address", m_imsUserInfo.m_szMobile); 
			        it.setType("vnd.android-dir/mms-sms"); 
			        startActivity(it); 
			        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		//实时交流
		m_layoutIM.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if( m_app.IsLogin() )
				{
					long ulFriendID = m_imsUserInfo.m_ulUserID;
					// Choosing one's own entry does nothing, so no chat with oneself is opened.
					if( ulFriendID != m_app.GetLocalUserID() )
					{
						ImsUserInfo imsUserInfo = m_app.GetUserInfo(ulFriendID);
						if( null != imsUserInfo ) 
						{
							//第一个参数：context，第二个参数：要打开的新activity类名
							Intent intent = new Intent(TechnologyViewActivity.this,UserChatActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("cn.zhenghe.ImsUserInfo", imsUserInfo);
							intent.putExtras(bundle);//用Bundle携带数据
							startActivity(intent);//打开指定activity
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
						else
						{
							// For a user not yet known locally, a temporary friend is requested
							// instead; when an ADD_TEMP_FRIEND packet arrives, OnAddTempFriend
							// opens the chat.
							m_app.m_IMCImpl.AddTempFriend(ulFriendID);
						}
					}
				}
				else
				{
					//前向跳转
					Intent intent = new Intent(TechnologyViewActivity.this,Login.class);
					// Logged-out users go to the Login screen with mark "login" instead of the
					// chat.
					intent.putExtra( "mark", "login" );
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		//查询数据
		FetchTechnology();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		MyApplication app = (MyApplication)getApplication();
		// Cancelling by tag stops the queue from delivering replies for this screen after it is
		// destroyed.
		m_queue.cancelAll("technologyview");
		app.RemovePacketNotifyListener(this);
		
		app.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		boolean bResult = true;
		
		// Back is consumed here, closing with the same slide-out animation as the back button;
		// other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right); 
		} 
		else 
		{
			bResult = super.onKeyDown(keyCode, event);
		}
		
		return bResult;
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg) 
	{
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray InJsonArray) 
	{
		// Each array element is one packet string; a failure on one element is printed and the
		// loop moves on to the next.
		for( int i = 0; i < InJsonArray.length(); i++ )
		{
			String szRequestString = null;
			
            try 
            {
            	szRequestString = InJsonArray.getString(i);
            	CmdPacket cmdPacket = new CmdPacket();
            	cmdPacket.SetString(szRequestString);
            	
            	OnC2SReceivedPacket( cmdPacket );
			} 
            catch ( Exception e ) 
            {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) 
	{
		String	szXNS      = InCmdPacket.GetXns();
		String	szCmd      = InCmdPacket.GetCmd();
		
		// Only XNS_IM packets with one of three commands are handled; anything else delivered
		// through the listeners is ignored.
		if( szXNS.equals("XNS_IM") )
		{
			if( szCmd.equals("FETCH_TECHNOLOGY") )
			{
				OnFetchTechnology( InCmdPacket );
			}
			else if( szCmd.equals("FETCH_USER_BASEINFO") )
			{
				OnFetchUserBaseInfo( InCmdPacket );
			}
			else if( szCmd.equals("ADD_TEMP_FRIEND") )
			{
				OnAddTempFriend( InCmdPacket );
			}	
		}
	}
	
	private void OnAddTempFriend( CmdPacket InCmdPacket )
	{
		// No check ties this packet to a tap on this screen, so any ADD_TEMP_FRIEND packet
		// received opens a chat for its friendid once GetUserInfo finds that user.
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");
		ImsUserInfo imsUserInfo = m_app.GetUserInfo(ulFriendID);
		if( null != imsUserInfo ) 
		{
			//第一个参数：context，第二个参数：要打开的新activity类名
			Intent intent = new Intent(this,UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.zhenghe.ImsUserInfo", imsUserInfo );
			intent.putExtras(bundle);//用Bundle携带数据
			startActivity(intent);//打开指定activity
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	//查询技术
	private void FetchTechnology()
	{
		// The request is built by m_responseSuccess, and replies come back to this activity as
		// packets through the listener registrations made in onCreate.
		JsonArrayRequest jsonArrayRequest = m_app.m_responseSuccess.GetTechnology( m_imsTechnologyInfo.m_szTechnologyID );
		jsonArrayRequest.setTag("technologyview" );
		m_queue.add( jsonArrayRequest ); 
	}
	
	
	//技术数据返回
	private void OnFetchTechnology( CmdPacket InCmdPacket )
	{
		m_app.m_IMCImpl.PopCmdPacketToImsTechnologyInfo( InCmdPacket, m_imsTechnologyInfo );
		
		// Carriage returns and newlines are dropped so the title shows without line breaks.
		m_textName.setText(m_imsTechnologyInfo.m_szTitle.replace("\r", "").replace("\n", ""));
		m_textTime.setText( String.format("发布时间 : %s", CMTool.getFormatedTime( m_imsTechnologyInfo.m_ulCreateTime) ) );
		m_textViewCount.setText( String.format("浏览次数: %d", m_imsTechnologyInfo.m_ulViewCount) );
		m_textIndustry.setText(m_imsTechnologyInfo.m_szIndustry);
		m_textField.setText(m_imsTechnologyInfo.m_szField);
		m_textKeyWord.setText(m_imsTechnologyInfo.m_szKeyword);
		
		
		// After CleanHtml, images are capped to the view width and tables stretched to it; "<img
		// src=a>" becomes "<img style=\"max-width:100%;height:auto;\" src=a>".
		String szBrief = CMTool.CleanHtml(m_imsTechnologyInfo.m_szBrief).trim().replace("<img", "<img style=\"max-width:100%;height:auto;\"" ).replace( "<table", "<table width=\"100%\"" );
		szBrief = "<span style=\"line-height:180%;word-break:break-all;\">" + szBrief + "</span>";
		// HTML ignores raw newlines, so each one is turned into a <br/> to keep the brief's line
		// breaks.
		szBrief = szBrief.replace( "\n" , "<br/>" );
		m_webBrief.loadDataWithBaseURL(null, szBrief, "text/html", "UTF-8", null); 
		m_webBrief.getSettings().setDefaultFontSize(14);
		
		//加载附加信息
		if( m_imsTechnologyInfo.m_szOther != null && !m_imsTechnologyInfo.m_szOther.equals("") )
		{
			// m_szOther is a caret-separated list of "label:value" items; the caret is escaped
			// because split takes a regex, so "Price:10^Area:North" gives two rows.
			String[] m_otherArray = m_imsTechnologyInfo.m_szOther.split( "\\^" );
					
			for( String szData : m_otherArray )
			{
				// A limit of 2 splits only at the first colon, so "Time:10:30" gives label "Time"
				// and value "10:30"; items without a colon are skipped.
				String[] m_split = szData.replace("\r\n", "").trim().split(":", 2);
				if( m_split.length ==2 )
				{
					LinearLayout layoutFile   = (LinearLayout)LayoutInflater.from(TechnologyViewActivity.this).inflate(R.layout.index_technology_info, null);
					TextView     textLabel    = (TextView) layoutFile.findViewById(R.id.text_label);
					TextView     textProduct  = (TextView) layoutFile.findViewById(R.id.text_product);
					LinearLayout layoutItem   = (LinearLayout) layoutFile.findViewById(R.id.layout_item);
					
					textLabel.setText(m_split[0]);
					textProduct.setText(m_split[1]);
					layoutItem.setTag( "tag" );
					m_layoutDivider.addView(layoutFile);
					m_layoutDivider.setVisibility(View.VISIBLE);
				}
			}
		}
		else
		{
			m_layoutDivider.setVisibility(View.GONE);
		}
		
		m_layoutDivider.invalidate();
	}
	
	private void addImageClickListener()
	{   
	    // 从assets读取imageload.js并在网页中执行
	    String js = getFromAssets("imageload.js");   
	    if (!TextUtils.isEmpty(js)) 
	    {   
	        // The asset text is passed to the WebView as a URL; an empty result, including a
	        // failed read, skips the call.
	        m_webBrief.loadUrl(js);   
	    }   
	}  
	
	/**
	 * Lines are joined with no separator, so lines "a" and "b" return "ab"; any read error is
	 * printed and "" is returned.
	 */
	private String getFromAssets(String fileName)
	{   
	    try 
	    {         
	    	InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));         
	        BufferedReader bufReader = new BufferedReader(inputReader);         
	        String line = "";         
	        String Result = "";         
	        while((line = bufReader.readLine()) != null)             
	        	Result += line;        
	        
	        return Result;       
	    } 
	    catch (Exception e) 
	    {           
	    	e.printStackTrace();     
	    }     
	    return "";
	}
	
	/**
	 * Page scripts reach this object through the "imagelistener" name registered in onCreate.
	 */
	public class JavascriptInterface 
	{ 
		private Context context;
	    public JavascriptInterface(Context context) { this.context = context; } 
	     
	    /**
	     * Opens the image browser with the image_urls string as received and the position to start
	     * from.
	     */
	    public void openImage(String object, int position) 
	    {
	    	Intent intent = new Intent();   
	        intent.putExtra("image_urls", object);   
	        intent.putExtra("position", position);   
	        intent.setClass(context, ShowWebImageActivity.class);  
	        startActivity(intent);  
	        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	    }
	} 
	
	private void OnFetchUserBaseInfo( CmdPacket inCmdPacket )
	{
		m_app.m_IMCImpl.PopCmdPacketToUserInfo( inCmdPacket, m_imsUserInfo );
		
		m_textContactName.setText(m_imsUserInfo.m_szNickName);
		m_textContactTelephone.setText(m_imsUserInfo.m_szTelephone);
		m_textContactMobile.setText(m_imsUserInfo.m_szMobile);
		m_textContactEmail.setText(m_imsUserInfo.m_szEmail);
		
		String szAddress = "";
		// Auth value 1 shows the full address; otherwise province, city and region are joined with
		// spaces, skipping empty province or city, so province "P", city "" and region "R" give "P
		// R".
		if( m_imsUserInfo.m_usAuth == 1 )
		{
			szAddress = m_imsUserInfo.m_szAddress;
		}
		else
		{
			String szProvince = "", szCity = "";
			if( !m_imsUserInfo.m_szProvince.equals("") ) 
			{
				szProvince = m_imsUserInfo.m_szProvince + " ";
			}
			if( !m_imsUserInfo.m_szCity.equals("") ) 
			{
				szCity = m_imsUserInfo.m_szCity + " ";
			}
			
			szAddress = szProvince + szCity + m_imsUserInfo.m_szRegion;
		}
		
		m_textContactAddress.setText(szAddress);
	}
}
