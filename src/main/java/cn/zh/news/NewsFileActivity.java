/*
 * Shows one news attachment's name and size and offers three actions: forward the file to the
 * user's cloud space, open the cloud space, or queue a local download and open the download
 * screen. Server replies arrive as command packets through OnC2SReceivedPacket. It routes them by
 * namespace and command to OnGetUserFile or OnForwardReq. The activity registers for packets and
 * requests the user's cloud file list at the end of onCreate, and unregisters in onDestroy.
 */
package cn.zh.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.FileMgrCImpl;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNewsFile;
import cn.zh.personal.FileCloudActivity;
import cn.zh.personal.FileDownloadActivity;

public class NewsFileActivity extends BaseActivity implements IPacketNotify
{
	private MyApplication m_application;
	
	private Button m_btnBack;
	private Button m_btnForward;
	private Button m_btnCloud;
	private Button m_btnDownload;
	
	private TextView m_textFileName;
	private TextView m_textFileLength;
	private TextView m_textHeaderTitle;
	
	private long m_ulNewsID;
	private long m_ulFileID;
	private long m_ulFileLength;
	private String m_szFileName;
	private String m_szFilePath;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_news_file );
		
		Intent intent = getIntent();
		// The IDs, name, path and length all come from the launching intent. Missing numeric
		// extras default to 0 and missing strings to null.
		m_ulNewsID = intent.getLongExtra( "newsid", 0 );
		m_ulFileID = intent.getLongExtra( "fileid", 0 );
		m_ulFileLength = intent.getLongExtra( "filelength", 0 );
		m_szFileName = intent.getStringExtra( "filename" );
		m_szFilePath = intent.getStringExtra( "filepath" );
		
		m_btnBack = (Button)findViewById( R.id.button_back );
		m_btnForward = (Button)findViewById( R.id.button_forward );
		m_btnCloud = (Button)findViewById( R.id.button_cloud );
		m_btnDownload = (Button)findViewById( R.id.button_download );
		m_textFileName = (TextView)findViewById( R.id.text_filename );
		m_textFileLength = (TextView)findViewById( R.id.text_filelength );
		m_textHeaderTitle = (TextView)findViewById( R.id.edit_text );
		
		m_textHeaderTitle.setText( "附件下载" );
		
		m_textFileName.setText( getIntent().getStringExtra( "filename" ) );
		long ulFileLength = getIntent().getLongExtra( "filelength", 0 );
		// CMTool.getFileSize turns the raw byte count into a readable size before it is wrapped in
		// the label.
		String szFileSize = CMTool.getFileSize( ulFileLength );
		m_textFileLength.setText( String.format( "( 文件大小：%s )", szFileSize ) );
		
		//按钮事件处理
		m_btnBack.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				finish();
				overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
			}
		} );
		
		//转发到网盘，再请求网盘
		m_btnForward.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// m_application is assigned at the end of onCreate, which finishes before any
				// click is delivered. ForwardReq reports two outcomes at once through its return
				// code; any other code shows nothing here. FORWARD_REQ packets sent back are
				// handled in OnForwardReq.
				int nRetCode = m_application.m_FileMgrImpl.ForwardReq( m_ulNewsID,
						m_szFileName, m_ulFileLength );
				if ( nRetCode == FileMgrCImpl.FILE_EXIST )
				{
					Toast toast = Toast.makeText( NewsFileActivity.this, "该文件已存在网盘中",
							Toast.LENGTH_SHORT );
					toast.show();
				}
				else if ( nRetCode == FileMgrCImpl.OUT_OF_SAPCE )
				{
					Toast toast = Toast.makeText( NewsFileActivity.this, "您的网盘空间容量不足",
							Toast.LENGTH_SHORT );
					toast.show();
				}
			}
		} );
		
		m_btnCloud.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Intent intent = new Intent( NewsFileActivity.this, FileCloudActivity.class );
				startActivity( intent );
				overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
			}
		} );
		
		//下载附件到本地
		m_btnDownload.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The download request is built from the same intent values the screen shows, so
				// the downloader gets the news ID, file ID, name, path and length unchanged.
				ImsNewsFile newsfile = new ImsNewsFile();
				newsfile.m_ulFileID = m_ulFileID;
				newsfile.m_strFileName = m_szFileName;
				newsfile.m_strFilePath = m_szFilePath;
				newsfile.m_ulFileLength = m_ulFileLength;
				newsfile.m_ulNewsID = m_ulNewsID;
				
				MyApplication app = (MyApplication)getApplication();
				app.m_FileMgrImpl.RequestDownload( newsfile );
				
				Intent intentgo = new Intent( NewsFileActivity.this, FileDownloadActivity.class );
				intentgo.putExtra( "type", false );
				startActivity( intentgo );
				overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
			}
		} );
		
		//添加网络监听事件
		m_application = (MyApplication)getApplication();
		// Registering before GetUserFile means the packets answering that request can reach
		// OnC2SReceivedPacket.
		m_application.AddPacketNotifyListener( this );
		//获取网盘文件列表属性
		m_application.m_FileMgrImpl.GetUserFile();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the listener stops packets from being delivered to the finished activity.
		m_application.RemovePacketNotifyListener( this );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bRet = false; // 判断返回键
		if ( KeyEvent.KEYCODE_BACK == keyCode )
		{ // 返回键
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

	@Override
	public void OnC2SReceivedPacket( CmdPacket InCmdPacket )
	{
		// Packets with any other namespace, or any other command in these namespaces, are ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if ( szXNS.equals( "XNS_IM_UF" ) )//网盘返回获取的文件
		{
			if ( szCmd.equals( "GET_USER_FILE" ) )
				OnGetUserFile( InCmdPacket );
		}
		else if ( szXNS.equals( "XNS_FS_NF" ) )//转发请求结果
		{
			if ( szCmd.equals( "FORWARD_REQ" ) )
				OnForwardReq( InCmdPacket );
		}
	}
	
	//查看已经转发的文件的属性
	private void OnGetUserFile( CmdPacket inCmdPacket )
	{
		String szFileName = inCmdPacket.GetAttrib( "filename" );
		// Each GET_USER_FILE packet is matched by file name only. A cloud file named like this
		// attachment shows the already-forwarded toast, and any other name is ignored.
		if ( szFileName.equals( m_szFileName ) )
		{
			Toast toast = Toast.makeText( this,
					"已转发到您的云空间，点击云空间查看", Toast.LENGTH_SHORT );
			toast.show();
		}
	}
	
	//转发文件结果
	private void OnForwardReq( CmdPacket InCmdPacket )
	{
		// The errcode string picks the outcome: file_exist and error each show their own toast,
		// and ok updates the local records.
		String strErrCode = InCmdPacket.GetAttrib( "errcode" );
		if ( strErrCode.equals( "file_exist" ) )
		{
			Toast toast = Toast.makeText( this,
					"您已转发过该文件", Toast.LENGTH_SHORT );
			toast.show();
		}
		else if ( strErrCode.equals( "error" ) )
		{
			Toast toast = Toast.makeText( this, "文件错误，暂时无法转发",
					Toast.LENGTH_SHORT );
			toast.show();
		}
		else if ( strErrCode.equals( "ok" ) )
		{
			// Only on "ok" is the file added to the cloud list and the forward counted against
			// m_ulFileID. Unknown error codes show nothing.
			m_application.m_FileMgrImpl.AddUserFile( m_szFileName, m_ulFileLength );
			// The forward count is keyed by the attachment's file ID, while AddUserFile records
			// the name and length shown on this screen.
			m_application.m_FileMgrImpl.ForwardNewsFileCount( m_ulFileID );
		}
	}
}
