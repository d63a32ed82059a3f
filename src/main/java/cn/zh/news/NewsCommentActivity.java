/*
 * Lets the user write a comment on a news item, optionally prefilled as a reply, and submits it
 * over HTTP through the application's shared request queue. onCreate registers the activity with
 * m_responseSuccess, so replies come back through OnHttpRequestSuccess or OnHttpRequestError.
 * onDestroy unregisters it and cancels the tagged request. A reply whose ret is ok shows a toast,
 * sets result 100 and closes the screen.
 */
package cn.zh.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsUserInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsCommentActivity extends BaseActivity implements IHttpRequest
{
	private MyApplication	m_application;
	private RequestQueue	m_queue;
	
	private TextView m_textTitle;
	private Button  m_btnBack;
	private EditText m_textComment;
	private Button m_btnSend;
	
	private long       m_webNewsID;
	private String     m_szCommentUserName;
	private String		m_szCommentContent;
	
	/**
	 * This is the result code the caller receives once a comment is accepted. It differs from the
	 * standard RESULT_OK and RESULT_CANCELED values.
	 */
	private static final int RESULT_NUMBER = 100;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_news_comment );
		
		//绑定控件
		m_textTitle = (TextView)findViewById( R.id.edit_text );
		m_btnBack = (Button)findViewById( R.id.button_back );
		m_btnSend = (Button)findViewById( R.id.button_send );
		m_textComment = (EditText)findViewById( R.id.text_comment );
		
		m_textTitle.setText( "评论" );
		
		//绑定网络请求队列
		m_application = (MyApplication)getApplication();
		m_queue = m_application.getmRequestQueue();
	
		//添加监听
		m_application.m_responseSuccess.AddPacketNotifyListener( this );
		
		//产生焦点，让键盘自动弹出
		m_textComment.setFocusable( true );
		InputMethodManager inputManager = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
		// SHOW_FORCED opens the soft keyboard at once, so the user can type without tapping the
		// field.
		inputManager.toggleSoftInput( 0, InputMethodManager.SHOW_FORCED );

		//获取传递过来的信息
		Intent intent = getIntent();
		// A missing web_newsid extra yields 0, which is then sent as the news ID.
		m_webNewsID = intent.getLongExtra( "web_newsid", 0 );
		m_szCommentUserName = intent.getStringExtra( "comment_username" );
		m_szCommentContent = intent.getStringExtra( "comment_content" );
		// With no reply target the field stays empty and shows a hint. Otherwise it is prefilled,
		// e.g. user abc and content hi give "// @abc: hi", and that prefix becomes part of the
		// submitted text.
		if ( null == m_szCommentUserName || m_szCommentUserName.equals( "" ) )
			m_textComment.setHint( "请文明发言，遵守互联网七条公约" );
		else
			m_textComment.setText( "// @" + m_szCommentUserName + ": " + m_szCommentContent );
		
		//添加按钮监听
		m_btnBack.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
				overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
			}
		} );
		
		m_btnSend.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Trimming means input of only spaces counts as empty and is rejected with a toast
				// instead of being sent.
				String szComment = m_textComment.getText().toString().trim();
				if ( null == szComment || szComment.equals( "" ) )
				{
					Toast toast = Toast.makeText( NewsCommentActivity.this, "评论内容不能为空",
							Toast.LENGTH_LONG );
					toast.show();
					
				}
				else
				{
					MyApplication application = (MyApplication)getApplication();
					ImsUserInfo m_userInfo = application.m_IMCImpl.GetLocalUserInfo();
					
					// The comment is attributed to the locally logged-in user's name and nickname.
					AddNewsComment( m_webNewsID, m_userInfo.m_szUserName, m_userInfo.m_szNickName, szComment );
				}
			}
		} );
	}
	
	private void AddNewsComment( long ulWebNewsID, String szUserName,
			String szNickName, String szComment )
	{
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess
				.AddNewsComment( szSSID, ulWebNewsID, szUserName, szNickName,
						szComment );
		// The tag lets onDestroy cancel this request with cancelAll if the screen closes before
		// the reply arrives.
		jsonArrayRequest.setTag( "addnewscomment" );
		m_queue.add( jsonArrayRequest );
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling and removing the listener here keeps later replies from reaching a destroyed
		// activity.
		m_queue.cancelAll( "addnewscomment" );
		m_application.m_responseSuccess.RemovePacketNotifyListener( this );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bRet = false;
		if ( KeyEvent.KEYCODE_BACK == keyCode )
		{
			finish();
			overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown( keyCode, event );
		}
	
		return bRet;
	}

	public void OnC2SReceivedPacket( CmdPacket InCmdPacket )
	{
		String szRet = InCmdPacket.GetAttrib( "ret" );
		if ( szRet.equals( "ok" ) )
		{
			Toast.makeText( NewsCommentActivity.this, "评论发表成功", Toast.LENGTH_SHORT )
					.show();
			// The caller can check for result code 100 in its activity result to know a comment
			// was posted.
			setResult( RESULT_NUMBER );
			finish();
		}
	}

	@Override
	public void OnHttpRequestSuccess( JSONArray jsonArray )
	{
		// Each array element is parsed as a command packet. An element that fails is skipped by
		// the empty catch, so later elements are still checked.
		for ( int i = 0; i < jsonArray.length(); i++ )
		{
			try
			{
				String szContent = jsonArray.getString( i );
				CmdPacket InCmdPacket = new CmdPacket();
				InCmdPacket.SetString( szContent );
				
				OnC2SReceivedPacket( InCmdPacket );
			}
			catch ( Exception e )
			{
			}
		}
	}

	@Override
	public void OnHttpRequestError( String szErrorMsg )
	{
		try
		{
			// An error body is also parsed as JSON, and a ret of ok is treated as a successful
			// post, just as on the success path. A body that is not JSON, or has no ret, only
			// prints a stack trace.
			JSONObject jobj = new JSONObject( szErrorMsg );
			String szRet = jobj.getString( "ret" );
			if ( null != szRet && szRet.equals( "ok" ) )
			{
				Toast.makeText( this, "评论发表成功", Toast.LENGTH_SHORT).show();
				setResult( RESULT_NUMBER );
				finish();
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}
}
