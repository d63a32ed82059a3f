/*
 * Shows one folder level of a group's shared files and lets the user open files, enter subfolders,
 * create folders and delete folders. The list starts empty on each resume: onResume asks the group
 * file manager for this group and parent, and each matching FETCH_FILE_LIST or GROUP_FILE_ITEM
 * packet then adds or updates one entry, re-sorts the list and refreshes the adapter. Each
 * subfolder opens a new instance of this same activity with its own groupid and parentid. The
 * static GroupFileMgrCImpl.ROOT_FILE holds the backslash-separated path shared by these stacked
 * instances; onCreate appends to it and dealRootFile trims it on the way back.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import cn.zh.personal.FileItemComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupFileCloudActivity extends BaseActivity implements IPacketNotify {

	private ListView m_listView;
	private TextView m_textSpace;
	private TextView m_textNewFile;
	private ProgressBar m_probarSpace;
	
	private MyApplication m_application;
	private Button m_btnBack;
	private MyFileAdapter m_adapter;
	
	private TextView m_textTitle;
	private String m_szTitle;
	
	/**
	 * Group quota and usage, copied from the group info in UpdateUserFile and used for the space
	 * label and progress bar.
	 */
	private long m_ulFileSpace;
	private long m_ulFileUsed;
	
	/**
	 * Group and folder shown by this instance, taken from the intent; both default to 0 when the
	 * extra is absent.
	 */
	private long m_ulGroupID;
	private long m_ulParentID;
	
	/**
	 * Backing list for m_adapter; only this instance's packet handlers and onResume change it.
	 */
	private List<ImsFileItem> m_fileList;
	/**
	 * Formats modify times as minutes, e.g. a row's date and time without seconds.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_file_cloud);
		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_listView = (ListView)findViewById(R.id.list_file);
		m_textSpace = (TextView) findViewById(R.id.text_space);
		m_probarSpace = (ProgressBar) findViewById(R.id.progress_space);
		m_textNewFile = (TextView) findViewById(R.id.text_right);
		
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_textTitle.setText("群文件");
		
		m_textNewFile.setVisibility(View.VISIBLE);
		m_textNewFile.setText("新建");
		
		m_szTitle = getIntent().getStringExtra("titlename");
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		m_ulParentID = getIntent().getLongExtra("parentid", 0);
		
		// Append this folder's name to the backslash-separated path of the current location
		if(m_szTitle != null && !"".equals(m_szTitle)){
			m_textTitle.setText(m_szTitle);
			
			// Example: with ROOT_FILE empty and title "Docs", the path becomes "Docs\"; opening
			// "Sub" next gives "Docs\Sub\". A non-empty path without a backslash, such as "A",
			// gets a separator first, giving "A\Sub\".
			if(GroupFileMgrCImpl.ROOT_FILE.equals("")){
				GroupFileMgrCImpl.ROOT_FILE = m_szTitle+"\\";
			}else{
				if(GroupFileMgrCImpl.ROOT_FILE.contains("\\")){
					GroupFileMgrCImpl.ROOT_FILE += m_szTitle+"\\";
				}else{
					GroupFileMgrCImpl.ROOT_FILE += "\\"+m_szTitle+"\\";
				}
			}
			
		}else{
			// No title means this is the top level, so any path left from an earlier visit is
			// reset.
			GroupFileMgrCImpl.ROOT_FILE = "";
		}
		
		m_fileList = new ArrayList<ImsFileItem>();
		m_adapter = new MyFileAdapter();
		m_listView.setAdapter(m_adapter);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a path with a separator has a level to drop; the same trimming runs for the
				// hardware back key in onKeyDown.
				if(GroupFileMgrCImpl.ROOT_FILE != null && GroupFileMgrCImpl.ROOT_FILE.contains("\\")){
					dealRootFile();
				}
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImsFileItem fileItem = (ImsFileItem) m_adapter.getItem(position);
				
				// Type 0 is a file and opens the detail screen in "cloud" mode. Type 1 is a folder
				// and opens a new instance of this activity, which receives the folder's ID as its
				// parentid. Any other type is ignored.
				if(fileItem.m_ulFileType == 0x00){
        			
					Intent intent = new Intent(GroupFileCloudActivity.this, GroupFileDetailActivity.class);
					intent.putExtra("type", "cloud");
					intent.putExtra("filename", fileItem.m_szFileName);
					intent.putExtra("fileid", fileItem.m_ulFileID);
					intent.putExtra("filelength", fileItem.m_ulFileLength);
					intent.putExtra("motifytime", fileItem.m_ulMotifyTime);
					intent.putExtra("groupid", fileItem.m_ulGroupID);
					intent.putExtra("memberid", fileItem.m_ulMemberID);
		            startActivity(intent);
		            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}else if(fileItem.m_ulFileType == 0x01){	
					Intent intent = new Intent(GroupFileCloudActivity.this, GroupFileCloudActivity.class);
					intent.putExtra("titlename", fileItem.m_szFileName);
					intent.putExtra("groupid", fileItem.m_ulGroupID);
					intent.putExtra("parentid", fileItem.m_ulFileID);
		            startActivity(intent);
		            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final ImsFileItem fileItem = (ImsFileItem) m_adapter.getItem(position);
				// Only folders respond to a long press. Deletion is offered when the local user
				// owns the folder or the local user's member type in this group is "creator" or
				// "manager"; anyone else gets an explanatory dialog.
				if(fileItem.m_ulFileType == 0x01){
					ImsGroupMemberItem item = m_application.GetGroupMemberItem(fileItem.m_ulGroupID, m_application.GetLocalUserID());
					if(fileItem.m_ulMemberID == m_application.GetLocalUserID() 
							|| item.m_szMemberType.equals("creator") || item.m_szMemberType.equals("manager")){
						AlertDialog.Builder builder = new AlertDialog.Builder(GroupFileCloudActivity.this);
						builder.setMessage("确认删除该文件夹？");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The delete call sends a request. The entry leaves m_fileList
								// only when an XNS_GROUP DELETE_FILE_ITEM packet reaches
								// OnDeleteUserFile, and an XNS_FS reply with "noempty" is reported
								// by OnDeleteFileItem.
								m_application.m_FileGroupMgrImpl.DeleteGroupFile(fileItem.m_ulFileID, fileItem.m_ulGroupID);
								m_adapter.notifyDataSetChanged();
							}
						});
						builder.setNegativeButton("取消", null);
						builder.create();
						builder.show();
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(GroupFileCloudActivity.this);
						builder.setMessage("只有文件夹创建者、群主、管理员才能删除文件夹!");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
						builder.setNegativeButton("取消", null);
						builder.create();
						builder.show();
					}
				}
				// Returning true consumes the long press for folders only, so a long press on a
				// file is not treated as handled.
				return fileItem.m_ulFileType == 0x01;
			}
		});
		
		m_textNewFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final EditText inputServer = new EditText(GroupFileCloudActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupFileCloudActivity.this);
                builder.setTitle("文件夹名称").setView(inputServer).setNegativeButton(
                		"取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	String fileName = inputServer.getText().toString();
                    	boolean isExist = false;
                    	// An empty name is rejected. The duplicate check compares only against
                    	// folders already in the list, ignoring case, so "docs" is refused when
                    	// "Docs" exists, while a plain file with the same name does not block it.
                    	if(!fileName.equals("")){
                    		for(ImsFileItem item : m_fileList){
                    			if(item.m_ulFileType == 0x01){
                    				if(item.m_szFileName.equalsIgnoreCase(fileName)){
            							isExist = true;
            							break;
            						}
                    			}
                    		}
                    		
                    		if(!isExist){
                    			// The current path, parent folder and group are passed along. The
                    			// new folder appears only once the server's item packet is
                    			// received by OnGetGroupFile.
                    			m_application.m_FileGroupMgrImpl.AddNewFile(fileName, GroupFileMgrCImpl.ROOT_FILE, m_ulParentID, m_ulGroupID);
                    		}else{
                    			Toast.makeText(GroupFileCloudActivity.this, "文件夹已经存在！", Toast.LENGTH_SHORT).show();
                    		}
                    	}else{
                    		Toast.makeText(GroupFileCloudActivity.this, "文件名不能为空", Toast.LENGTH_SHORT).show();
                    	}
                    }
                });
                builder.show();
			}
		});
	}

	// Drops the last folder from ROOT_FILE when leaving this level
	private void dealRootFile(){
		// The regex "\\\\" matches one backslash, and String.split drops trailing empty strings.
		// Example: "Docs\Sub\" splits into ["Docs","Sub"], length 2, and is rebuilt as "Docs\".
		// "Docs\" gives ["Docs"], length 1, and the path becomes "".
		String[] rootFiles = GroupFileMgrCImpl.ROOT_FILE.split("\\\\");
		int length = rootFiles.length;
		
		if(length == 1){
			GroupFileMgrCImpl.ROOT_FILE = "";
		}else{
			GroupFileMgrCImpl.ROOT_FILE = "";
			for(int i = 0; i < length -1; i++ ){
				GroupFileMgrCImpl.ROOT_FILE += rootFiles[i]+"\\";
			}
		}
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Packets are routed by namespace first and then by command. Unmatched pairs are ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if(szXNS.equals("XNS_GROUP")){
			if(szCmd.equals("FETCH_FILE_LIST")){
				onUpdateUI(InCmdPacket);
			} else if(szCmd.equals("DELETE_FILE_ITEM")){
				OnDeleteUserFile(InCmdPacket);
			} else if(szCmd.equals("GROUP_FILE_ITEM")){
				onUpdateUI(InCmdPacket);
			}
		} else if(szXNS.equals("XNS_FS")){
			if(szCmd.equals("DELETE_FILE_ITEM")){
				OnDeleteFileItem(InCmdPacket);
			}
		}
	}
	
	private void onUpdateUI(CmdPacket inCmdPacket){
		
		OnGetGroupFile(inCmdPacket);
	}

	private void OnGetGroupFile(CmdPacket inCmdPacket){
		long ulFileID = inCmdPacket.GetAttribUL("fileid");
		long ulGroupID = inCmdPacket.GetAttribUL("groupid");
		
		// Stacked instances stay registered until onDestroy, so each one keeps only packets for
		// its own group and folder.
		if(ulGroupID != m_ulGroupID || m_ulParentID != inCmdPacket.GetAttribUL("parentid")){
			return;
		}
		
		// Entries are matched by file ID, so a repeated packet updates the existing entry instead
		// of adding a duplicate.
		ImsFileItem fileItem = GetUserFileItem(m_fileList, ulFileID);
		if (fileItem == null) {
			fileItem = new ImsFileItem();
			m_fileList.add(fileItem);
		}
		
		fileItem.m_ulFileID = ulFileID;
		fileItem.m_szFileName = inCmdPacket.GetAttrib("filename");
		fileItem.m_ulFileLength = inCmdPacket.GetAttribUL("filelength");
		fileItem.m_ulMotifyTime = inCmdPacket.GetAttribUL("modifytime");
		fileItem.m_ulUserID = inCmdPacket.GetAttribUL("userid");
		fileItem.m_szUserName = inCmdPacket.GetAttrib("username");
		fileItem.m_ulMemberID = inCmdPacket.GetAttribUL("memberid");
		
		fileItem.m_ulParentID = inCmdPacket.GetAttribUL("parentid");
		fileItem.m_ulFileType = inCmdPacket.GetAttribUL("filetype");
		fileItem.m_ulGroupID = inCmdPacket.GetAttribUL("groupid");
		
		FileItemComparator com = new FileItemComparator();
		// The whole list is re-sorted after every packet, so positions can shift between
		// refreshes.
		Collections.sort(m_fileList, com);
		
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Linear scan that returns the first entry with the given ID, or null if none matches.
	 */
	public ImsFileItem GetUserFileItem(List<ImsFileItem> listUserFile, long ulFileID){
		for(ImsFileItem item : listUserFile){
			if(item.m_ulFileID == ulFileID){
				return item;
			}
		}
		
		return null;
	}
	
	private void OnDeleteUserFile(CmdPacket inCmdPacket){
		long ulFileID = inCmdPacket.GetAttribUL("fileid");
		
		// Deletion matches on file ID alone, without checking group or parent. An unknown ID
		// leaves the list unchanged, but the adapter is still refreshed.
		ImsFileItem fileItem = GetUserFileItem(m_fileList, ulFileID);
		if (fileItem != null) {
			m_fileList.remove(fileItem);
		}
		
		m_adapter.notifyDataSetChanged();
	}
	
	private void OnDeleteFileItem(CmdPacket inCmdPacket){
		// Only the "noempty" error code produces feedback here. Other replies in this namespace
		// are silent.
		if(inCmdPacket.GetAttrib("errcode").equals("noempty")){
			Toast.makeText(GroupFileCloudActivity.this, "文件夹内有文件，不能直接删除", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class MyFileAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return m_fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row ID is just the position, so it does not identify a file once the list is
			// re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A new row builds its holder once and stores it as the tag. A recycled row reuses the
			// stored holder instead of repeating the findViewById lookups.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_file, null);
				holder.m_imageIcon = (ImageView) convertView.findViewById(R.id.image_icon);
				holder.m_textFilename = (TextView) convertView.findViewById(R.id.text_filename);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_textSize = (TextView) convertView.findViewById(R.id.text_size);
				holder.m_textUserName = (TextView) convertView.findViewById(R.id.text_user_name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ImsFileItem fileItem = m_fileList.get(position);
			holder.m_textFilename.setText(fileItem.m_szFileName);
			holder.m_textUserName.setVisibility(View.VISIBLE);
			
			holder.m_textUserName.setText(fileItem.m_szUserName);
			// The modify time is stored in seconds. Multiplying by 1000 converts it to the
			// milliseconds that Date expects.
			holder.m_textTime.setText(m_sdf.format(new Date(fileItem.m_ulMotifyTime*1000)));
			
			// Folders show the folder icon and no size. Any other type gets an icon chosen from
			// its file name and a formatted length.
			if(fileItem.m_ulFileType == 0x01){//文件夹
				holder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
				holder.m_textSize.setText("");
			}else{
				holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(GroupFileCloudActivity.this, fileItem.m_szFileName));
				holder.m_textSize.setText(CMTool.getFileSize(fileItem.m_ulFileLength));
			}
			
			return convertView;
		}

		private class ViewHolder {
			ImageView m_imageIcon;
			TextView m_textFilename;
			TextView m_textTime;
			TextView m_textSize;
			TextView m_textUserName;
		}
	}
	
	private void UpdateUserFile(){ 
		m_adapter.notifyDataSetChanged();
		
		m_ulFileSpace = m_application.GetGroupInfo(m_ulGroupID).m_ulGroupFileSpace;
		m_ulFileUsed = m_application.GetGroupInfo(m_ulGroupID).m_ulGroupFileUsed;
		// Free space is derived as quota minus usage. Example: 1000 MB total with 250 MB used
		// shows 750 MB free.
		String szSpace = String.format("总空间:%s  已使用:%s  可用:%s", CMTool.getFileSize(m_ulFileSpace), CMTool.getFileSize(m_ulFileUsed), 
				CMTool.getFileSize(m_ulFileSpace - m_ulFileUsed));
		m_textSpace.setText(szSpace);
		
		// Progress is in thousandths of the quota: 250 of 1000 MB gives 0.25 × 1000 = 250. With a
		// zero quota, the double division yields NaN, which casts to 0, or Infinity, which casts
		// to Integer.MAX_VALUE.
		int iUsed = (int) ((double)m_ulFileUsed / m_ulFileSpace * 1000);
		m_probarSpace.setProgress(iUsed);
	}
	
	@Override
	protected void onResume() {
		// Clearing first means that returning from a subfolder or the detail screen reloads the
		// level from incoming packets. The space display is filled at once from the cached group
		// info.
		m_fileList.clear();
		m_application.m_FileGroupMgrImpl.GetGroupFile(m_ulGroupID, m_ulParentID);
		UpdateUserFile();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops further packets from reaching this instance and touching its views
		// after it is destroyed.
		m_application.RemovePacketNotifyListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		// The back key repeats the back button's path trimming and animation. It returns true so
		// the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(GroupFileMgrCImpl.ROOT_FILE != null && GroupFileMgrCImpl.ROOT_FILE.contains("\\")){
				dealRootFile();
			}
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

}
