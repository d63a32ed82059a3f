/*
 * Shows one file with two action buttons whose labels and handlers depend on the "type" extra. In
 * "download" mode the user can open or delete a downloaded file, in "local" mode open it or upload
 * it to the group's cloud space, and in "cloud" mode download it (or open an existing copy) and
 * delete it from the server after a permission check. onCreate copies the extras into fields,
 * binds the views and then calls PrepareUI. While alive, the activity is a packet listener on the
 * application, and a DELETE_FILE_ITEM packet naming this page's file shows a success dialog that
 * closes the page.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.FileTool;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsFileItem;
import cn.zh.data.ImsGroupMemberItem;
import cn.zh.personal.FileIntentBuilder;

import java.io.File;

/**
 * 文件详情页面
 * @ClassName:   GroupFileDetailActivity   
 */
public class GroupFileDetailActivity extends BaseActivity implements IPacketNotify{
	
	private Button m_btnBack;
	private Button m_btn1;
	private Button m_btn2;
	private ImageView m_imageIcon;
	private TextView m_textFileName;
	private TextView m_textFileSize;
	private TextView m_textHeaderTitle;
	
	
	private MyApplication m_app;
	/**
	 * Expected to be "download", "local" or "cloud"; any other value leaves both buttons without
	 * text or handlers, and a missing extra makes PrepareUI throw on equals.
	 */
	private String m_szType;
	private String m_szFileName;
	/**
	 * Long extras fall back to 0 when absent. The file ID, length, modify time and name feed only
	 * the cloud mode, and the file ID is also what OnDelete matches against.
	 */
	private long m_ulFileID;
	private long m_ulFileLength;
	private long m_ulMotifyTime;
	/**
	 * Path of a file on the device, read only in the download and local modes.
	 */
	private String m_szFilePath;
	private long m_ulGroupID;
	private long m_ulMemberID;
	
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		m_app = (MyApplication) getApplication();
		// Paired with the removal in onDestroy, so packets reach OnC2SReceivedPacket only between
		// creation and destruction.
		m_app.AddPacketNotifyListener(this);
		
		Intent intent = getIntent();
		m_szType = intent.getStringExtra("type");
		m_szFileName = intent.getStringExtra("filename");
		m_ulFileID = intent.getLongExtra("fileid", 0);
		m_ulFileLength = intent.getLongExtra("filelength", 0);
		m_ulMotifyTime = intent.getLongExtra("motifytime", 0);
		m_szFilePath = intent.getStringExtra("filepath");
		m_ulGroupID = intent.getLongExtra("groupid", 0);
		m_ulMemberID = intent.getLongExtra("memberid", 0);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btn1 =(Button) findViewById(R.id.btn_1);
		m_btn2 = (Button) findViewById(R.id.btn_2);
		m_imageIcon = (ImageView) findViewById(R.id.image_icon);
		m_textFileName = (TextView) findViewById(R.id.text_filename);
		m_textFileSize = (TextView) findViewById(R.id.text_size);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		
		// The header title is the same in every mode.
		m_textHeaderTitle.setText("我的文件");
		m_btnBack.setOnClickListener(new OnClickListener () {
			
			@Override
			public void onClick(View v) {
				GroupFileDetailActivity.this.finish();
				// Every exit from this page uses the same slide-in-from-left, out-to-right
				// animation pair.
				GroupFileDetailActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// Must run after the fields and views above are set, since PrepareUI reads both.
		PrepareUI();
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key is handled like the back button so the exit animation matches;
		// returning true consumes the event.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication app = (MyApplication) getApplication();
		app.RemovePacketNotifyListener(this);
	}
	
	private void PrepareUI() {
		// Each mode sets both button labels, colours and click handlers.
		if(m_szType.equals("download")) {
			m_btn1.setText("打开");
			m_btn2.setText("删除");
			m_btn1.setBackgroundResource(R.drawable.shape_send_btn);
			m_btn2.setBackgroundResource(R.drawable.shape_logout_btn);
			// Name, icon and size come from the file on disk rather than from the extras;
			// File.length() gives 0 when the file does not exist.
			final File file = new File(m_szFilePath);
			m_imageIcon.setImageResource(FileTool.getFileBigIcon(this, file.getName()));
			m_textFileName.setText(file.getName());
			m_textFileSize.setText(CMTool.getFileSize(file.length()));
			
			m_btn1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// viewFile throws ActivityNotFoundException when no installed app handles
						// the file, which is turned into a toast.
						FileIntentBuilder.viewFile(GroupFileDetailActivity.this,file);//文件打开功能
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(GroupFileDetailActivity.this,"无法打开该文件，请安装相关应用", Toast.LENGTH_SHORT).show();
                    }				
				};
			});
			
			m_btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//提示删除的对话框
					AlertDialog.Builder dialog = new AlertDialog.Builder(GroupFileDetailActivity.this);
					dialog.setMessage("确认删除该文件？");
					dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The downloaded copy is looked up by file name alone, and the page
							// closes right away without waiting for any reply.
							m_app.m_FileGroupMgrImpl.DeleteDownloadFile(file.getName());
							GroupFileDetailActivity.this.finish();
							GroupFileDetailActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
							
						}
					});
					
				
					dialog.setNegativeButton("取消", null);
					dialog.create();
					dialog.show();
				}
			});
		}else if(m_szType.equals("local")) {
			m_btn1.setText("打开");
			m_btn2.setText("上传至网盘");
			m_btn1.setBackgroundResource(R.drawable.shape_send_btn);
			m_btn2.setBackgroundResource(R.drawable.shape_send_btn);
			
			final File file = new File(m_szFilePath);
			m_imageIcon.setImageResource(FileTool.getFileBigIcon(this, file.getName()));
			m_textFileName.setText(file.getName());
			m_textFileSize.setText(CMTool.getFileSize(file.length()));
			
			m_btn1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						FileIntentBuilder.viewFile(GroupFileDetailActivity.this,file);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(GroupFileDetailActivity.this,"无法打开该文件，请安装相关应用", Toast.LENGTH_SHORT).show();
                    }				
				};
			});
			
			m_btn2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// Only FILE_EXIST and OUT_OF_SAPCE produce a toast; REQ_OK and any other
					// status code show nothing here.
					short ret=m_app.m_FileGroupMgrImpl.RequestUpload(GroupFileDetailActivity.this,file,m_ulGroupID);
					if(ret != GroupFileMgrCImpl.REQ_OK) {
						if(ret==GroupFileMgrCImpl.FILE_EXIST){
							Toast toast = Toast.makeText(GroupFileDetailActivity.this, "该文件已存在网盘中", Toast.LENGTH_SHORT);
							toast.show();
						}
						else if(ret == GroupFileMgrCImpl.OUT_OF_SAPCE) {
							Toast toast = Toast.makeText(GroupFileDetailActivity.this, "您的网盘空间容量不足", Toast.LENGTH_SHORT);
							toast.show();
						}
						
					}
				};
			});
		}else if(m_szType.equals("cloud")) {
			// In this mode the first button's text depends on whether a downloaded copy already
			// exists, so it is set further down.
			m_btn2.setText("删除");
			m_btn1.setBackgroundResource(R.drawable.shape_send_btn);
			m_btn2.setBackgroundResource(R.drawable.shape_logout_btn);
			
			m_imageIcon.setImageResource(FileTool.getFileBigIcon(this, m_szFileName));
			m_textFileName.setText(m_szFileName);
			m_textFileSize.setText(CMTool.getFileSize(m_ulFileLength));
			
			// Built from the extras for the download and delete requests; m_ulUserID is the local
			// user's ID, not the uploader's.
			final ImsFileItem fileItem = new ImsFileItem();
			fileItem.m_szFileName = m_szFileName;
			fileItem.m_ulFileID = m_ulFileID;
			fileItem.m_ulFileLength = m_ulFileLength;
			fileItem.m_ulMotifyTime = m_ulMotifyTime;
			fileItem.m_ulUserID = m_app.GetLocalUserID();
			fileItem.m_ulGroupID = m_ulGroupID;
			
			// A non-null result means a copy with this name is already on the device, so the first
			// button opens it instead of downloading.
			final File file = m_app.m_FileGroupMgrImpl.GetDownloadFile(m_szFileName);
			if(file != null) {
				m_btn1.setText("已下载，点击打开");
				m_btn1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							FileIntentBuilder.viewFile(GroupFileDetailActivity.this,file);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(GroupFileDetailActivity.this,"无法打开该文件，请安装相关应用", Toast.LENGTH_SHORT).show();
						}				
					};
				});
			}else {
				m_btn1.setText("下载至手机");
				m_btn1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//请求下载
						m_app.m_FileGroupMgrImpl.RequestDownload(fileItem);
						Intent intent = new Intent(GroupFileDetailActivity.this, GroupFileDownloadActivity.class);
						intent.putExtra("type", false);
						startActivity(intent);
						GroupFileDetailActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						GroupFileDetailActivity.this.finish();
					}
				});
			}
			
			m_btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Because fileItem.m_ulUserID holds the local user's ID, this compares the
					// local user with the memberid extra; on a match the user may delete without a
					// role check.
					if(fileItem.m_ulUserID!=m_ulMemberID) {
						//非本人上传的文件，只有群主或管理员可删除
						ImsGroupMemberItem myMemberItem=m_app.m_GroupMgrImpl.GetGroupMemberItem(m_ulGroupID, m_app.GetLocalUserID());
						// Only the member types "creator" and "manager" may delete a file uploaded
						// by someone else; everyone else gets the refusal dialog.
						if(myMemberItem.m_szMemberType.equals("creator")||myMemberItem.m_szMemberType.equals("manager")){
							deleteFile(fileItem);
						}else{
							NotDeleteFile();
						}
					}else {
						deleteFile(fileItem);
					}
				}
			});
		}
	}
	
	/**
	 * Purely informational dialog: both buttons only dismiss it.
	 */
	private void NotDeleteFile(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("只有文件上传者、群主、管理员才能删除文件!");
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		
		dialog.setNegativeButton("取消", null);
		dialog.create();
		dialog.show();
	}
	/**
	 * Unlike the download-mode delete, confirming here only sends the request and keeps the page
	 * open; the page closes after OnDelete sees the server's DELETE_FILE_ITEM packet.
	 */
	private void deleteFile(final ImsFileItem fileItem){
		//提示删除的对话框
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("确认删除该文件？");
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				m_app.m_FileGroupMgrImpl.DeleteUserFile(fileItem);
			}
		});
		
		dialog.setNegativeButton("取消", null);
		dialog.create();
		dialog.show();
	}
	
	//--------------------------------------实现IPacketNotify接口------------------------------------------------
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only the XNS_GROUP namespace with the DELETE_FILE_ITEM command is handled; every other
		// packet is ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_GROUP")) {
			if (szCmd.equals("DELETE_FILE_ITEM")) {
				OnDelete(InCmdPacket);
			}
		}
	}
	private void OnDelete(CmdPacket inCmdPacket) {
		// Deletions of other files also arrive here, so only a packet whose fileid equals this
		// page's file ID triggers the dialog.
		long ulFileID = inCmdPacket.GetAttribUL("fileid");
		if(ulFileID == m_ulFileID) {
			//文件删除成功，提示用户
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("文件删除");
			dialog.setMessage("文件删除成功");
			dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The page closes only after the user acknowledges the success message.
					GroupFileDetailActivity.this.finish();
					GroupFileDetailActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			});
			dialog.create();
			dialog.show();
		}
	}
	//----------------------------------------------------------------------------------------------------------
}
