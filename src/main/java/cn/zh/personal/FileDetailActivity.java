/*
 * Shows one file and offers actions that depend on where the file lives, chosen by the "type"
 * extra: "download" (a downloaded copy), "local" (a phone file) or "cloud" (a file stored in the
 * user's cloud drive). onCreate reads the intent extras, registers the activity with the
 * application for packet callbacks, then PrepareUI sets up the header and wires the two buttons
 * for that type. Local and downloaded files are handled through the File at the passed path. A
 * cloud delete is sent through the shared file manager, and the screen closes only when a
 * DEL_USER_FILE reply with the same file id reaches OnC2SReceivedPacket. The listener is removed
 * again in onDestroy.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.FileMgrCImpl;
import cn.zh.app.FileTool;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsFileItem;

import java.io.File;

public class FileDetailActivity extends BaseActivity implements IPacketNotify {
	/**
	 * Application object that holds the shared file manager; the activity also registers with it
	 * for packet callbacks.
	 */
	private MyApplication m_app;
	
	private String m_szType;
	private String m_szFileName;
	/**
	 * File id from the extras, 0 when absent; OnDelete matches incoming delete replies against it.
	 */
	private long m_ulFileID;
	private long m_ulFileLength;
	private long m_ulMotifyTime;
	/**
	 * Path used only by the "download" and "local" types; the "cloud" type uses the name, id,
	 * length and time extras instead.
	 */
	private String m_szFilePath;
	
	private Button m_btnBack;
	private Button m_btn1;
	private Button m_btn2;
	private ImageView m_imageIcon;
	private TextView m_textFileName;
	private TextView m_textFileSize;
	private TextView m_textHeaderTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);

		m_app = (MyApplication) this.getApplication();
		// Registered before the UI is built so that delete replies arriving while the screen is
		// open reach OnC2SReceivedPacket.
		m_app.AddPacketNotifyListener(this);

		Intent it = getIntent();
		m_szType = it.getStringExtra("type");
		m_szFileName = it.getStringExtra("filename");
		m_ulFileID = it.getLongExtra("fileid", 0);
		m_ulFileLength = it.getLongExtra("filelength", 0);
		m_ulMotifyTime = it.getLongExtra("motifytime", 0);
		m_szFilePath = it.getStringExtra("filepath");
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btn1 = (Button) findViewById(R.id.btn_1);
		m_btn2 = (Button) findViewById(R.id.btn_2);
		m_imageIcon = (ImageView) findViewById(R.id.image_icon);
		m_textFileName = (TextView) findViewById(R.id.text_filename);
		m_textFileSize = (TextView) findViewById(R.id.text_size);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		
		m_textHeaderTitle.setText("我的文件");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileDetailActivity.this.finish();
				// Called after finish so the exit slides left to right, the same as the back key.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		PrepareUI();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK // 后退键
		:
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returning true marks the back key as consumed, so the default handling does not also
			// run.
			bRet = true;
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}

		return bRet;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication app = (MyApplication) this.getApplication();
		app.RemovePacketNotifyListener(this);
	}
	
	private void PrepareUI()
	{
		// m_szType must be non-null here or equals throws. Any type other than the three handled
		// leaves both buttons with their layout defaults and no listeners.
		if(m_szType.equals("download"))
		{
			m_btn1.setText("打开");
			m_btn2.setText("删除");
			m_btn1.setBackgroundResource(R.drawable.shape_send_btn);
			m_btn2.setBackgroundResource(R.drawable.shape_logout_btn);
			
			// Name and size come from the file on disk; if nothing exists at the path, File.length
			// returns 0 and that is the size shown.
			final File file = new File(m_szFilePath);
			m_imageIcon.setImageResource(FileTool.getFileBigIcon(FileDetailActivity.this, file.getName()));
			m_textFileName.setText(file.getName());
			m_textFileSize.setText(CMTool.getFileSize(file.length()));
			
			m_btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						FileIntentBuilder.viewFile(FileDetailActivity.this, file);
					}
					catch(ActivityNotFoundException ex)
					{
						Toast toast = Toast.makeText(FileDetailActivity.this, "无法打开该文件，请安装相关应用", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});
			
			m_btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FileDetailActivity.this);
					builder.setMessage("确认删除该文件？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// Deletes by file name only and closes the screen at once, without
							// waiting for any reply.
							m_app.m_FileMgrImpl.DeleteDownloadFile(file.getName());
							FileDetailActivity.this.finish();
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						}
					});
					
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			});
		}
		else if(m_szType.equals("local"))
		{
			m_btn1.setText("打开");
			m_btn2.setText("上传至网盘");
			m_btn1.setBackgroundResource(R.drawable.shape_send_btn);
			m_btn2.setBackgroundResource(R.drawable.shape_send_btn);
			
			final File file = new File(m_szFilePath);
			m_imageIcon.setImageResource(FileTool.getFileBigIcon(FileDetailActivity.this, file.getName()));
			m_textFileName.setText(file.getName());
			m_textFileSize.setText(CMTool.getFileSize(file.length()));
			
			m_btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try
					{
						FileIntentBuilder.viewFile(FileDetailActivity.this, file);
					}
					catch(ActivityNotFoundException ex)
					{
						Toast toast = Toast.makeText(FileDetailActivity.this, "无法打开该文件，请安装相关应用", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});
			
			m_btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The returned code picks the toast. A code other than the three checked shows
					// nothing and keeps the screen open.
					short sRet = m_app.m_FileMgrImpl.RequestUpload(file);
					if(sRet==FileMgrCImpl.REQ_OK)
					{
						Toast toast = Toast.makeText(FileDetailActivity.this, "文件开始上传", Toast.LENGTH_SHORT);
						toast.show();
						Intent it = new Intent(FileDetailActivity.this, FileLocalActivity.class);
						// REORDER_TO_FRONT brings an existing FileLocalActivity forward instead of
						// stacking a second copy.
						it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						it.putExtra("type", false);
						startActivity(it);
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						FileDetailActivity.this.finish();
					}
					else if(sRet==FileMgrCImpl.FILE_EXIST)
					{
						Toast toast = Toast.makeText(FileDetailActivity.this, "该文件已存在网盘中", Toast.LENGTH_SHORT);
						toast.show();
					}
					else if(sRet==FileMgrCImpl.OUT_OF_SAPCE)
					{
						Toast toast = Toast.makeText(FileDetailActivity.this, "您的网盘空间容量不足", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});
		}
		else if(m_szType.equals("cloud"))
		{
			// The text of m_btn1 is set further down, once it is known whether a downloaded copy
			// exists.
			m_btn2.setText("删除");
			m_btn1.setBackgroundResource(R.drawable.shape_send_btn);
			m_btn2.setBackgroundResource(R.drawable.shape_logout_btn);
			
			m_imageIcon.setImageResource(FileTool.getFileBigIcon(FileDetailActivity.this, m_szFileName));
			m_textFileName.setText(m_szFileName);
			m_textFileSize.setText(CMTool.getFileSize(m_ulFileLength));
			
			// Rebuilds the cloud entry from the extras plus the local user id, so the file manager
			// can address the download or delete request.
			final ImsFileItem fileItem = new ImsFileItem();
			fileItem.m_szFileName = m_szFileName;
			fileItem.m_ulFileID = m_ulFileID;
			fileItem.m_ulFileLength = m_ulFileLength;
			fileItem.m_ulMotifyTime = m_ulMotifyTime;
			fileItem.m_ulUserID = m_app.GetLocalUserID();
		
			// A non-null result means a copy with this name was already downloaded, so button 1
			// opens that copy instead of downloading again.
			final File file = m_app.m_FileMgrImpl.GetDownloadFile(m_szFileName);
			if(file!=null)
			{
				m_btn1.setText("已下载，点击打开");
				m_btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try
						{
							FileIntentBuilder.viewFile(FileDetailActivity.this, file);
						}
						catch(ActivityNotFoundException ex)
						{
							Toast toast = Toast.makeText(FileDetailActivity.this, "无法打开该文件，请安装相关应用", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				});				
			}
			else
			{
				m_btn1.setText("下载至手机");
				m_btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Queues the download, then jumps to the download list; it slides right to
						// left, the reverse of the back animation.
						m_app.m_FileMgrImpl.RequestDownload(fileItem);
						Intent it = new Intent(FileDetailActivity.this, FileDownloadActivity.class);
						it.putExtra("type", false);
						startActivity(it);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						FileDetailActivity.this.finish();
					}
				});
			}
			
			m_btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FileDetailActivity.this);
					builder.setMessage("确认删除该文件？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// The screen stays open here, unlike the download branch. It closes
							// only from OnDelete, when the server reply carrying this file id
							// arrives.
							m_app.m_FileMgrImpl.DeleteUserFile(fileItem);
						}
					});
					
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			});
		}
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only the DEL_USER_FILE command in this namespace is handled; every other packet is
		// ignored.
		if(szXNS.equals("XNS_IM_UF"))
		{
			if(szCmd.equals("DEL_USER_FILE"))
			{
				OnDelete(InCmdPacket);
			}
		}
	}

	private void OnDelete(CmdPacket inCmdPacket)
	{
		long ulFileID = inCmdPacket.GetAttribUL("fileid");
		// Replies for other files are ignored, so each open detail screen reacts only to its own
		// file. For the download and local types, m_ulFileID stays 0 unless the extra was
		// supplied.
		if(ulFileID==m_ulFileID)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("文件删除");
			builder.setMessage("文件删除成功");
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The screen closes only after the user confirms the success dialog.
					FileDetailActivity.this.finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			});
			builder.create();
			builder.show();
		}
	}
}
