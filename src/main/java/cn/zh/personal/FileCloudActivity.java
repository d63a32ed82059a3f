/*
 * Shows the user's cloud files and storage usage using data held by the application's
 * m_FileMgrImpl. The activity registers as a packet listener in onCreate and unregisters in
 * onDestroy. OnC2SReceivedPacket routes three XNS_IM_UF commands to handlers that each call
 * UpdateUserFile. UpdateUserFile redraws the list and recomputes the space text and progress bar
 * from the manager's current values. The adapter wraps the list returned by GetUserFileList, so a
 * refresh shows new data only through that same list object. Tapping a row opens
 * FileDetailActivity with that file's fields.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.FileTool;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsFileItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 个人云端
 */
public class FileCloudActivity extends BaseActivity implements IPacketNotify
{	
	private Button				m_btnBack;
	private ListView 			m_listView;
	private TextView			m_textHeaderTitle;
	private TextView			m_textSpace;
	private ProgressBar			m_probarSpace;
	private MyFileAdapter		m_adapter;
	private View				m_viewHeaderAdd;
	/**
	 * This formats modification times to the minute, for example 2020-01-31 09:05, using the
	 * English locale.
	 */
	private SimpleDateFormat	m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	
	/**
	 * Total and used space come from the file manager in UpdateUserFile; their difference is shown
	 * as the free space.
	 */
	private long				m_ulFileSpace;
	private long				m_ulFileUsed;
	
	private MyApplication		m_application;
	 
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_cloud);
		
		m_application = (MyApplication)getApplication();
		// This registration is paired with the removal in onDestroy.
		m_application.AddPacketNotifyListener(this);
		
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_listView = (ListView)findViewById(R.id.list_file);
		m_textSpace = (TextView)findViewById(R.id.text_space);
		m_probarSpace = (ProgressBar)findViewById(R.id.progress_space);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		m_viewHeaderAdd = getLayoutInflater().inflate(R.layout.activity_header_add, null);
		m_textHeaderTitle.setText("个人空间");
		
		// The header is added before setAdapter and is marked not selectable, so it is not treated
		// as a file row.
		m_listView.addHeaderView(m_viewHeaderAdd, null, false);
		// The adapter keeps the list reference it is given, so notifyDataSetChanged shows in-place
		// changes made to that list.
		m_adapter = new MyFileAdapter(m_application.m_FileMgrImpl.GetUserFileList());
		m_listView.setAdapter(m_adapter);
		
		// 返回按钮被点击
		m_btnBack.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				// 列表含一个头部视图，位置需减一
				ImsFileItem fileItem = (ImsFileItem)m_adapter.getItem(arg2 - 1);
				
				Intent intent = new Intent(FileCloudActivity.this, FileDetailActivity.class);
		    	// The extra keys and the "cloud" type value are the contract FileDetailActivity
		    	// reads them by.
		    	intent.putExtra("type", "cloud");
		    	intent.putExtra("filename", fileItem.m_szFileName);
		    	intent.putExtra("fileid", fileItem.m_ulFileID);
		    	intent.putExtra("filelength", fileItem.m_ulFileLength);
		    	intent.putExtra("motifytime", fileItem.m_ulMotifyTime);
		    	startActivity(intent);
		    	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) 
	{
		// Packets in any other namespace, or with any other command, are ignored here.
		String szXNS = InCmdPacket.GetXns();		
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_IM_UF"))
		{
			if (szCmd.equals("GET_USER_FILE"))
			{
				OnGetUserFile(InCmdPacket);
			}
			else if (szCmd.equals("GET_USER_SPACE"))
			{
				OnGetUserSpace(InCmdPacket);
			}
			else if (szCmd.equals("DEL_USER_FILE"))
			{
				OnDeleteUserFile(InCmdPacket);
			}
		}
	}
	
	/**
	 * These handlers ignore the packet's contents; each one rereads the state from the file
	 * manager.
	 */
	private void OnGetUserFile(CmdPacket inCmdPacket)
	{
		UpdateUserFile();
	}
	
	private void OnGetUserSpace(CmdPacket inCmdPacket)
	{
		UpdateUserFile();
	}
	
	private void OnDeleteUserFile(CmdPacket inCmdPacket)
	{
		UpdateUserFile();
	}
	
	@Override
	protected void onResume() 
	{
		// Refreshing on resume shows changes made while another screen, such as the file detail
		// screen, was in front.
		UpdateUserFile();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{	
		super.onDestroy();
		// Unregistering stops packets from reaching this activity after it is destroyed.
		m_application.RemovePacketNotifyListener(this);
	}

	/*******************************************************************************************************/
	// 键盘数据
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Unlike the other screens, back is consumed here by returning true instead of passing it
		// to super.
		boolean bBack = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)                        
		{
			bBack = true;
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
				
		if (!bBack)
		{
			return super.onKeyDown(keyCode, event);
		}
		
	    return true;
	}
	
	// 更新用户文件
	private void UpdateUserFile()
	{
		m_adapter.notifyDataSetChanged();
		m_ulFileSpace = m_application.m_FileMgrImpl.GetUserTotalSpace();
		m_ulFileUsed  = m_application.m_FileMgrImpl.GetUserUsedSapce();
		String szSpace = String.format("总空间:%s  已使用:%s  可用:%s", 
				CMTool.getFileSize(m_ulFileSpace), 
				CMTool.getFileSize(m_ulFileUsed), 
				CMTool.getFileSize(m_ulFileSpace - m_ulFileUsed));
		m_textSpace.setText(szSpace);
		// The used/total ratio is scaled by 1000, so 250 used of 1000 total gives 250. If the
		// total is 0, the division yields NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
		int used = (int)((double)m_ulFileUsed / (double)m_ulFileSpace * 1000);
		m_probarSpace.setProgress(used);
	}
	
	// 文件列表适配器
	private class MyFileAdapter extends BaseAdapter
	{
		private List<ImsFileItem> m_listUserFile;
		
		public MyFileAdapter(List<ImsFileItem> listUserFile)
		{
			m_listUserFile = listUserFile;
		}
		
		@Override
		public int getCount() 
		{
			return m_listUserFile.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return m_listUserFile.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
 				holder = new ViewHolder();  
				
 				convertView = getLayoutInflater().inflate(R.layout.list_item_file, null);
 				holder.m_imageIcon  = (ImageView)convertView.findViewById(R.id.image_icon);
 				holder.m_textFilename = (TextView)convertView.findViewById(R.id.text_filename);
 				holder.m_textTime  = (TextView)convertView.findViewById(R.id.text_time);
 				holder.m_textSize  = (TextView)convertView.findViewById(R.id.text_size);
 				
 				convertView.setTag(holder);
			}
 			else
 			{
 				holder = (ViewHolder)convertView.getTag();
 			}
 			
			// The item is read from the list by the raw adapter position; the header offset is
			// applied only in the click handler.
			ImsFileItem fileItem = m_listUserFile.get(position);			
			
			holder.m_textFilename.setText(fileItem.m_szFileName);			
			holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(FileCloudActivity.this, fileItem.m_szFileName));
			// The modification time is treated as seconds and multiplied by 1000L in long
			// arithmetic to give Date's milliseconds; for example, 1,000,000 becomes 1,000,000,000
			// ms.
			holder.m_textTime.setText(m_sdf.format(new Date(fileItem.m_ulMotifyTime * 1000L)));
			holder.m_textSize.setText(CMTool.getFileSize(fileItem.m_ulFileLength));
			
			return convertView;
		}
		
		/**
		 * This caches the row's four views through the view tag so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder
		{
			ImageView m_imageIcon;
			TextView  m_textFilename;
			TextView  m_textTime;
			TextView  m_textSize;
		}
	}
}
