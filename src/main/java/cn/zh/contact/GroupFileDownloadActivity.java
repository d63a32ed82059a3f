/*
 * Shows group file downloads on two swipeable pages: one lists files already downloaded, the other
 * lists sessions still downloading, with progress, speed and pause controls. Both lists are
 * fetched from the application's group file manager in onCreate and read by the two adapters.
 * While the screen is resumed, a background task recomputes each session's speed about once per
 * second and asks both adapters to redraw; onPause stops it through a shared flag. The header's
 * clear action deletes the finished files from storage, and tapping a finished file opens its
 * detail screen.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.FileTool;
import cn.zh.app.MyApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupFileDownloadActivity extends BaseActivity {

	/**
	 * Formats each finished file's last-modified time to the minute; Locale.ENGLISH keeps the
	 * output independent of the device locale.
	 */
	private SimpleDateFormat 					m_sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.ENGLISH);
	
	private ListView							m_listViewUndone;
	private ListView							m_listViewDone;
	private View								m_viewDownload;
	private View								m_viewFinish;
	
	private MyApplication						m_app;
	
	private Button								m_btnBack;
	private TextView							m_textClear;
	private TextView							m_textHeaderTitle;
	private Button								m_btnDone;
	private Button								m_btnUndone;
	
	private FileDownloadAdapter					m_adapterDownload;
	private FileFinishAdapter					m_adapterFinish;
	
	/**
	 * Sessions still downloading, shown on page 1; CalDownloadSpeed writes each entry's speed
	 * fields in place.
	 */
	private List<GroupFileDownloadSession>		m_listDownloadSession; 
	/**
	 * Downloaded files, shown on page 0; the clear action empties this list after deleting the
	 * files.
	 */
	private List<File>							m_listDownloadFile;
	
	private ViewPager							m_ViewPager;
	private ArrayList<View>						m_arrayViews;
	private PagerAdapter						m_pagerAdaper;
	
	/**
	 * Loop flag for UpdateUITask: set true in onResume before execution and cleared in onPause, so
	 * the loop ends at its next check.
	 */
	private boolean								m_bUpdateUI;	
	private UpdateUITask						m_task;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_download);
		m_app = (MyApplication)getApplication();
		
		// Both lists are fetched once here; the adapters, the refresh task and the click handlers
		// all use these same references for the life of the activity.
		m_listDownloadSession = m_app.m_FileGroupMgrImpl.GetFileDownloadSessionList();
		m_listDownloadFile = m_app.m_FileGroupMgrImpl.GetDownloadFileList();
		
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textClear = (TextView)findViewById(R.id.text_right);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("文件下载");
		m_textClear.setVisibility(View.VISIBLE);
		m_textClear.setText("清空");
		
		m_ViewPager = (ViewPager)findViewById(R.id.viewpager);	
		m_btnDone = (Button)findViewById(R.id.btn_done);
		m_btnUndone = (Button)findViewById(R.id.btn_undone);
		
		m_btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_textClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The confirmation appears only when there is something to delete, and confirming
				// touches the finished list only, leaving running sessions alone.
				if(m_listDownloadFile.size()!=0){
					AlertDialog.Builder buidler = new AlertDialog.Builder(GroupFileDownloadActivity.this);
					buidler.setMessage("删除所有已下载的文件？");
					buidler.setPositiveButton("确认", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Files are removed from storage first, then the list is emptied and
							// the finished page redrawn so it shows no rows.
							for(File file:m_listDownloadFile){
								file.delete();
							}
							m_listDownloadFile.clear();
							m_adapterFinish.notifyDataSetChanged();
						}
					});
					buidler.setNegativeButton("取消", null);
					buidler.create();
					buidler.show();
				}
			}
		});
		
		m_btnDone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Page 0 holds the finished view (see the order of m_arrayViews), so this button
				// selects it, while the other button selects page 1.
				m_ViewPager.setCurrentItem(0,true);
			}
		});
		m_btnUndone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_ViewPager.setCurrentItem(1,true);
			}
		});
		
		// Both pages inflate the same layout; they differ only in which adapter their list is
		// given.
		m_viewDownload = LayoutInflater.from(this).inflate(R.layout.view_download, null);
		m_viewFinish = LayoutInflater.from(this).inflate(R.layout.view_download, null);
		
		m_listViewUndone = (ListView) m_viewDownload.findViewById(R.id.list_download);
		m_listViewDone = (ListView) m_viewFinish.findViewById(R.id.list_download);
		
		m_adapterDownload = new FileDownloadAdapter();
		m_listViewUndone.setAdapter(m_adapterDownload);
		m_adapterFinish = new FileFinishAdapter();
		m_listViewDone.setAdapter(m_adapterFinish);
		m_listViewDone.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GroupFileDownloadActivity.this, GroupFileDetailActivity.class);
				intent.putExtra("type", "download");
				// The row position indexes m_listDownloadFile directly, matching the order
				// FileFinishAdapter shows, and the detail screen receives the absolute path plus a
				// type of download.
				intent.putExtra("filepath", m_listDownloadFile.get(position).getAbsolutePath());
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_arrayViews = new ArrayList<View>();
		// Insertion order fixes the page indices, finished at 0 and downloading at 1; the buttons,
		// onPageSelected and both intent handlers rely on it.
		m_arrayViews.add(m_viewFinish);
		m_arrayViews.add(m_viewDownload);
		m_pagerAdaper = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// The pages are the views themselves, so instantiateItem returns the view as the
				// page key and identity comparison is enough.
				return arg0 == arg1;
			}			
			@Override
			public int getCount() {
				return m_arrayViews.size();
			}			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(m_arrayViews.get(position));
			}		
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(m_arrayViews.get(position));
				return m_arrayViews.get(position);
			}
		};
		m_ViewPager.setAdapter(m_pagerAdaper);
		m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@SuppressWarnings("deprecation")
			@Override
			public void onPageSelected(int arg0) {
				// The selected page's button gets the highlighted background and title colour, and
				// the other is reset to no background and body text colour.
				if(arg0==0){
					m_btnDone.setBackgroundResource(R.drawable.bg_related);
					m_btnUndone.setBackgroundColor(0);
					m_btnDone.setTextColor(getResources().getColor(R.color.title_news));
					m_btnUndone.setTextColor(getResources().getColor(R.color.body_text_color));
				}else if(arg0==1){
					m_btnUndone.setBackgroundResource(R.drawable.bg_related);
					m_btnDone.setBackgroundColor(0);
					m_btnUndone.setTextColor(getResources().getColor(R.color.title_news));
					m_btnDone.setTextColor(getResources().getColor(R.color.body_text_color));
				}
			}
		});
		
		// 先跳转到已完成
		if(getIntent().getBooleanExtra("type", true))
			m_ViewPager.setCurrentItem(0,false);
		else
			m_ViewPager.setCurrentItem(1,false);
	}

	/**
	 * A new task is built on every resume because an AsyncTask instance can be executed only once;
	 * the flag is set before execute so the background loop actually runs.
	 */
	@Override
	protected void onResume() {
		m_task = new UpdateUITask();
		m_bUpdateUI = true;
		m_task.execute();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The background loop sees this at its next check, up to about one second later, and then
		// returns.
		m_bUpdateUI = false;
		super.onPause();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back closes the screen with the same slide-out animation as the header back button and
        // consumes the event; other keys get the default handling.
        boolean bReturn = false;
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
        	finish();  
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            bReturn = true;
        }
        else
        {
            bReturn = super.onKeyDown(keyCode, event);
        }
        return bReturn;
    }

	/**
	 * Reads the same type extra as onCreate, defaulting to the finished page, but animates the
	 * switch because the pager is already on screen.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 先跳转到已完成
		if(intent.getBooleanExtra("type", true))
			m_ViewPager.setCurrentItem(0,true);
		else
			m_ViewPager.setCurrentItem(1,true);
		super.onNewIntent(intent);
	}

	private class UpdateUITask extends AsyncTask<String, String, String> 
	{
		@Override
        protected String doInBackground(String... params) 
        {  
			// Each pass samples speeds, posts a redraw and sleeps one second, so a speed is the
			// bytes gained over roughly one second.
			while(m_bUpdateUI){
				CalDownloadSpeed();
				publishProgress("");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
        }  
		
        @Override
        protected void onPostExecute(String result) 
        {  
        	super.onPostExecute(result);
        }  

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread; both pages are redrawn so the finished list also shows
			// changes made elsewhere.
			m_adapterDownload.notifyDataSetChanged();
			m_adapterFinish.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
		
	}
	
	private void CalDownloadSpeed()
	{
		for(GroupFileDownloadSession session: m_listDownloadSession)
		{
			// Speed is the bytes done since the previous pass, e.g. done 150000 and last 100000
			// gives 50000; then last is moved up so the next pass measures only new bytes.
			session.m_nSpeed = session.m_nDoneLength - session.m_nLastDoneLength;
			session.m_nLastDoneLength = session.m_nDoneLength;
		}
	}
	
	private class FileFinishAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return m_listDownloadFile.size();
		}
		@Override
		public Object getItem(int position) {
			return m_listDownloadFile.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when none is passed in.
			if(convertView==null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_file, null);
				holder.m_imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
				holder.m_textFilename = (TextView)convertView.findViewById(R.id.text_filename);
				holder.m_textTime = (TextView)convertView.findViewById(R.id.text_time);
				holder.m_textSize = (TextView)convertView.findViewById(R.id.text_size);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			
			File fileItem = m_listDownloadFile.get((position));
			holder.m_textFilename.setText(fileItem.getName());
			holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(GroupFileDownloadActivity.this, fileItem.getName()));
			holder.m_textSize.setText(CMTool.getFileSize(fileItem.length()));
			// lastModified gives milliseconds since the epoch, which Date wraps for m_sdf.
			holder.m_textTime.setText(m_sdf.format(new Date(fileItem.lastModified())));

			return convertView;
		}
		
		private class ViewHolder
		{
			ImageView	m_imageIcon;
			TextView	m_textFilename;
			TextView	m_textTime;
			TextView	m_textSize;
		}
		
	}
	
	private class FileDownloadAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return m_listDownloadSession.size();
		}
		@Override
		public Object getItem(int position) {
			return m_listDownloadSession.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final ViewHolder holder;
			if(convertView==null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_file_download_undone, null);
				holder.m_image = (ImageView)convertView.findViewById(R.id.image_icon);
				holder.m_layoutAll = (RelativeLayout)convertView.findViewById(R.id.layout_all);
				holder.m_textFilename = (TextView)convertView.findViewById(R.id.text_filename);
				holder.m_textFinishSize = (TextView)convertView.findViewById(R.id.text_time);
				holder.m_textTotalSize = (TextView)convertView.findViewById(R.id.text_size);
				holder.m_textSpeed = (TextView)convertView.findViewById(R.id.text_speed);
				holder.m_progress = (ProgressBar)convertView.findViewById(R.id.progress_download);
				holder.m_btnPause = (Button)convertView.findViewById(R.id.btn_pause);
				// Listeners are attached once per recycled row, so they read the row's current
				// position from the holder at click time rather than capturing position.
				holder.m_btnPause.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						GroupFileDownloadSession session = m_listDownloadSession.get(holder.m_nPosition);
						// Toggles the state, resuming with the session's own group ID, then
						// redraws so the button label and icon follow at once.
						if(session.IsPause())
							session.Resume(session.m_ulGroupID);
						else
							session.Pause();
						m_adapterDownload.notifyDataSetChanged();
					}
				});
				holder.m_layoutAll.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						// The position is captured at long-press time so the dialog's confirm acts
						// on the row that was pressed.
						final int nPos = holder.m_nPosition;
						AlertDialog.Builder buidler = new AlertDialog.Builder(GroupFileDownloadActivity.this);
						buidler.setMessage("取消该下载任务？");
						buidler.setPositiveButton("确认", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GroupFileDownloadSession session = m_listDownloadSession.get(nPos);
								session.Cancel();
							}
						});
						buidler.setNegativeButton("取消", null);
						buidler.create();
						buidler.show();
						return true;
					}
				});
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
			
			GroupFileDownloadSession session = m_listDownloadSession.get(position);
			// Stored on every bind so the row's listeners act on the session it now shows.
			holder.m_nPosition = position;
			long  		ulFileLength = session.m_ulFileLength;		//文件长度
			int			nDoneLength = session.m_nDoneLength;		//已下载总数

			//如果文件在暂停状态
			if(session.IsPause())
				holder.m_image.setImageResource(R.drawable.pause_btn);
			else
				holder.m_image.setImageResource(R.drawable.play_btn);
			holder.m_textFilename.setText(session.m_szFileName);
			holder.m_textTotalSize.setText("/"+CMTool.getFileSize(ulFileLength));
			holder.m_textFinishSize.setText(CMTool.getFileSize(nDoneLength));
			// The double division keeps the fraction before scaling, e.g. 300 of 1200 bytes gives
			// 0.25 * 100 = 25; integer division would give 0 until done.
			int n = (int)((double)nDoneLength/ulFileLength *100);
			holder.m_progress.setProgress(n);
			// Shows the last sample from CalDownloadSpeed, formatted as a size per second.
			holder.m_textSpeed.setText(CMTool.getFileSize(session.m_nSpeed)+"/s");
			holder.m_btnPause.setText(session.IsPause()?"继续":"暂停");

			return convertView;
		}
		
		private class ViewHolder
		{
			ImageView	m_image;
			RelativeLayout m_layoutAll;
			TextView	m_textFilename;
			TextView	m_textSpeed;
			TextView	m_textTotalSize;
			TextView	m_textFinishSize;
			ProgressBar	m_progress;
			Button 		m_btnPause;
			int			m_nPosition;
		}
		
	}
	
}
