/*
 * Lets the user clear the recent-conversation list, the cached picture and audio files, or all
 * chat history, each after a confirm dialog that ends in a toast. On creation, a worker thread
 * sums the sizes of the files directly inside CMTool.PIC_DIR and CMTool.RECORD_DIR into
 * m_ulDataSize. It then posts message 0 to a main-looper Handler, which shows the total.
 * ClearAllRecord empties the stored single and group messages and then reuses ClearIndexMsg and
 * ClearData.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsMessageItem;

import java.io.File;
import java.util.List;

public class ClearsMessageActivity extends BaseActivity {
	
	private Button m_btnBack;
	private RelativeLayout m_layoutClearIndexMsg;//清空列表消息
	private RelativeLayout m_layoutClearData;//清空缓存数据
	private RelativeLayout m_layoutClearAllRecord;
	
	private TextView m_textHeaderTitle;//标题
	private TextView m_textDataSize;//缓存数据大小
	
	/**
	 * Only the size-scan thread adds to this; it counts the files directly in both folders, not
	 * files in subfolders.
	 */
	private long m_ulDataSize;//图片和音频数据总大小
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clears_message);
		
		m_btnBack = (Button)this.findViewById(R.id.button_back);
		m_layoutClearIndexMsg = (RelativeLayout) this.findViewById(R.id.layout_clear_index_msg);
		m_layoutClearData = (RelativeLayout) this.findViewById(R.id.layout_clear_data);
		m_layoutClearAllRecord = (RelativeLayout) this.findViewById(R.id.layout_clear_all_record);
		m_textHeaderTitle = (TextView) this.findViewById(R.id.edit_text);
		m_textDataSize = (TextView) this.findViewById(R.id.text_data_size);
		
		m_textHeaderTitle.setText("数据清理");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		//清空消息列表
		m_layoutClearIndexMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ClearsMessageActivity.this);
				builder.setTitle("清空列表");
				builder.setMessage("清空消息列表？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearIndexMsg();
						Toast toast = Toast.makeText(ClearsMessageActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		
		//清空缓存数据
		m_layoutClearData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ClearsMessageActivity.this);
				builder.setTitle("清空缓存");
				builder.setMessage("清空缓存数据？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearData();
						Toast toast = Toast.makeText(ClearsMessageActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		
		//清空聊天记录
		m_layoutClearAllRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ClearsMessageActivity.this);
				builder.setTitle("清除历史");
				builder.setMessage("清除所有聊天记录？聊天记录删除后将不可恢复。");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClearAllRecord();
						Toast toast = Toast.makeText(ClearsMessageActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		
		new Thread(new Runnable() {
			public void run() {
				// The Handler is bound to the main looper, so handleMessage updates the TextView
				// on the UI thread even though the Handler is built on the worker thread.
				Handler mHandler = new Handler(Looper.getMainLooper()) {
		    		public void handleMessage(Message msg) {	    			
		    			switch (msg.what) {
		    				case 0:
		    					// CMTool.getFileSize turns the byte total into the label text.
		    					m_textDataSize.setText(CMTool.getFileSize(m_ulDataSize));
		    					break;
		    			}
		    			super.handleMessage(msg);
		    		}
		    	};
		    	File PicFolder = new File(CMTool.PIC_DIR);
				// item.isFile() skips subdirectories, and ListFiles returns an empty array for a
				// missing folder, so a missing folder adds 0.
				for (File item : ListFiles(PicFolder)) 
					if(item.isFile()){						
						m_ulDataSize += item.length();
					}
				
				File AudioFolder = new File(CMTool.RECORD_DIR);
				for (File item : ListFiles(AudioFolder)) {
					if (item.isFile()) {
						m_ulDataSize += item.length();
					}
				}	
		    	mHandler.sendEmptyMessage(0);
			}
		}).start();		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide-out animation and then still passes the key on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
		} 

		return super.onKeyDown(keyCode, event);
	}
	
	private void ClearIndexMsg() {
		MyApplication app = (MyApplication) this.getApplication();
		List<ImsMessageItem> listMsg = app.m_IMCImpl.GetImsMessageItem();
		
		for (ImsMessageItem imsMessageItem : listMsg) {
			//删除最近会话记录
			long friendId = imsMessageItem.m_imsMessage.m_ulToUserID==app.GetLocalUserID()?imsMessageItem.m_imsMessage.m_ulFromUserID:imsMessageItem.m_imsMessage.m_ulToUserID;
			app.m_IMCImpl.DeleteRecentFriend(friendId);
        }
		// After each recent friend is deleted, the list returned by a fresh GetImsMessageItem call
		// is emptied too.
		app.m_IMCImpl.GetImsMessageItem().clear();
	}
	
	private void ClearData() {
		// The deletes run off the UI thread; their results are ignored, and only files directly
		// inside each folder are removed.
		new Thread(new Runnable() {
			public void run() {	    	 
		    	File PicFolder = new File(CMTool.PIC_DIR);
				for (File item : ListFiles(PicFolder)) 
					if(item.isFile()){						
							item.delete();
					}
				
				File AudioFolder = new File(CMTool.RECORD_DIR);
				for (File item : ListFiles(AudioFolder)) {
					if (item.isFile()) {
						item.delete();
					}
				}
			}
		}).start();
		// The size label is blanked at once, without waiting for the worker thread to finish
		// deleting.
		m_textDataSize.setText("");
	}
	
	private void ClearAllRecord() {
		MyApplication app = (MyApplication) this.getApplication();
		// The local user's stored single and group messages are cleared first, then the recent
		// list and the cached files through the other two clears.
		DBMgr.ClearAllImsMsg(app.m_IMCImpl.GetLocalUserID());
		DBMgr.ClearAllGroupMsg(app.m_IMCImpl.GetLocalUserID());
		
		ClearIndexMsg();
		ClearData();
	}

	/** The files of a folder; none when the folder does not exist (listFiles() gives null). */
	private static File[] ListFiles(File folder) {
		File[] files = folder.listFiles();
		return files != null ? files : new File[0];
	}
}
