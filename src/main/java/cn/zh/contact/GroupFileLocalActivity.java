/*
 * Lets the user pick a local file to upload into a group, and shows the group's current upload
 * sessions, on two pages of a ViewPager. The first page browses the storage tree below a fixed
 * root: tapping a folder or the back key moves through it, and tapping a file opens
 * GroupFileDetailActivity with the group id and the file path. The second page lists the sessions
 * from the application's group file manager. While the activity is resumed, an AsyncTask loops
 * once per second to recompute each session's speed and redraw that list, and onPause clears the
 * flag that ends the loop.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupFileLocalActivity extends BaseActivity
{
	private Button m_btnBack;
	
	private ViewPager m_ViewPager;
	
	private Button m_btnLocal;
	private Button m_btnUploading;
	
	private TextView m_textHeaderTitle;
	
	private ListView m_listLocal;
	private ListView m_listUpload;
	
	private View m_viewLocal;
	private View m_viewUploading;
	
	private MyFileAdapter m_adapterLocal;
	private FileUploadAdapter m_adapterUpload;
	
	/**
	 * Root of the browser. Paths are compared to it as strings to decide whether a parent row is
	 * shown and whether back leaves the activity.
	 */
	private String m_szRoot = "/mnt/sdcard";
	private TextView m_textCurrentPath;
	/**
	 * Filled by UpdateFileList and read by MyFileAdapter. Below the root, index 0 holds the parent
	 * folder, shown as the go-back row.
	 */
	private List<File> m_listFile;
	private File m_fileCurrentPath;
	private MyFileComparator m_comparator = new MyFileComparator();
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.ENGLISH);
	
	private ArrayList<View> m_arrayViews;
	private PagerAdapter m_pagerAdaper;
	
	private UpdateUITask m_task;
	/**
	 * Written on the UI thread and read by the UpdateUITask loop on its worker thread. Setting it
	 * false in onPause ends that loop after the current one-second sleep.
	 */
	private boolean m_bUpdateUI;
	
	/**
	 * The same list is read by the upload adapter, the pause and cancel handlers and
	 * CalUploadSpeed, so sessions the manager adds to it appear on the next redraw.
	 */
	private List<GroupFileUploadSession> m_listUploadSession;
	
	/**
	 * Read from the "groupid" extra (0 when absent). It is passed to the detail screen and to each
	 * session's Pause, Resume and Cancel call.
	 */
	private long m_ulGroupID;
	
	private MyApplication m_app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_file_local);
		
		m_app = (MyApplication)getApplication();
		
		m_listUploadSession = m_app.m_FileGroupMgrImpl.GetFileUploadSessionList();
		
		// m_fileCurrentPath is still null here, so this call only creates the empty m_listFile.
		// The real listing happens once the root is set further down.
		UpdateFileList(m_fileCurrentPath);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		
		m_ViewPager = (ViewPager) findViewById(R.id.first_welcome_viewpager);
		
		m_btnLocal = (Button) findViewById(R.id.btn_done);
		m_btnUploading = (Button) findViewById(R.id.btn_undone);
		
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("文件上传");
		
		Intent i = getIntent();
		// Tapping the two header tabs only changes the pager page. onPageSelected below then
		// restyles the tabs, so swiping and tapping give the same look.
		m_ulGroupID = i.getLongExtra("groupid", 0);
		
		m_btnLocal.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_ViewPager.setCurrentItem(0, true);
			}
		});
		
		m_btnUploading.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				m_ViewPager.setCurrentItem(1, true);
			}
		});
		
		// Both pages are inflated once and kept in m_arrayViews. The pager adds and removes these
		// same instances and never inflates new ones.
		m_viewLocal = LayoutInflater.from(this).inflate(R.layout.view_file_local, null);
		m_viewUploading = LayoutInflater.from(this).inflate(R.layout.view_download, null);
		
		m_listLocal = (ListView) m_viewLocal.findViewById(R.id.list_file);
		m_listUpload = (ListView) m_viewUploading.findViewById(R.id.list_download);
		
		m_adapterLocal = new MyFileAdapter();
		m_listLocal.setAdapter(m_adapterLocal);
		
		m_adapterUpload = new FileUploadAdapter();
		m_listUpload.setAdapter(m_adapterUpload);
		
		m_textCurrentPath = (TextView) m_viewLocal.findViewById(R.id.text_path);
		m_fileCurrentPath = new File(m_szRoot);
		m_textCurrentPath.setText(m_fileCurrentPath.getPath());
		
		UpdateFileList(m_fileCurrentPath);
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				GroupFileLocalActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_listLocal.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				File fileItem = (File) m_adapterLocal.getItem(position);
				
				if (fileItem.isDirectory())
				{
					// This branch also covers the go-back row: at index 0 it holds the parent
					// folder, which is a directory, so tapping it moves one level up.
					m_fileCurrentPath = fileItem;
					UpdateFileList(m_fileCurrentPath);
					
					// The adapter reads m_listFile, which UpdateFileList refilled in place, so a
					// notify is enough to redraw it.
					m_adapterLocal.notifyDataSetChanged();
					
					m_textCurrentPath.setText(m_fileCurrentPath.getPath());
				}
				else
				{
					// Any entry that is not a directory opens the detail screen in "local" mode,
					// carrying the absolute path and the current group id.
					Intent i = new Intent(GroupFileLocalActivity.this, GroupFileDetailActivity.class);
					i.putExtra("type", "local");
					i.putExtra("groupid", m_ulGroupID);
					i.putExtra("filepath", fileItem.getAbsolutePath());
					
					GroupFileLocalActivity.this.startActivity(i);
					GroupFileLocalActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_arrayViews = new ArrayList<View>();
		m_arrayViews.add(m_viewLocal);
		m_arrayViews.add(m_viewUploading);
		
		m_pagerAdaper = new PagerAdapter()
		{
			@Override
			public boolean isViewFromObject(View arg0, Object arg1)
			{
				// instantiateItem returns the page view itself as its key, so an identity check is
				// enough here.
				return arg0 == arg1;
			}

			@Override
			public int getCount()
			{
				return m_arrayViews.size();
			}
			
			@Override
			public void destroyItem(View container, int position, Object object)
			{
				((ViewPager) container).removeView(m_arrayViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position)
			{
				((ViewPager) container).addView(m_arrayViews.get(position));
				return m_arrayViews.get(position);
			}
		};
		
		m_ViewPager.setAdapter(m_pagerAdaper);
		
		m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				
			}

			@Override
			public void onPageSelected(int arg0)
			{
				// Highlights the selected tab with the bg_related background and title colour, and
				// resets the other tab to no background and body colour.
				if (0 == arg0)
				{
					m_btnLocal.setBackgroundResource(R.drawable.bg_related);
					m_btnUploading.setBackgroundColor(0);
					
					m_btnLocal.setTextColor(getResources().getColor(R.color.title_news));
					m_btnUploading.setTextColor(getResources().getColor(R.color.body_text_color));
				}
				else if (1 == arg0)
				{
					m_btnUploading.setBackgroundResource(R.drawable.bg_related);
					m_btnLocal.setBackgroundColor(0);
					
					m_btnUploading.setTextColor(getResources().getColor(R.color.title_news));
					m_btnLocal.setTextColor(getResources().getColor(R.color.body_text_color));
				}
			}
		});
		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A missing "type" extra counts as true and shows the local page; false shows the upload
		// page. setIntent stores the new intent so that onResume reads it too.
		if (intent.getBooleanExtra("type", true))
			m_ViewPager.setCurrentItem(0, true);
		else
			m_ViewPager.setCurrentItem(1, true);
		
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume()
	{
		// The latest intent is read here (onNewIntent sets it). A false "type" jumps to the upload
		// page without animation.
		if (!getIntent().getBooleanExtra("type", true))
			m_ViewPager.setCurrentItem(1, false);
		
		// A new task is started on each resume because an AsyncTask can execute only once. The one
		// from the last resume ends when onPause clears the flag.
		m_task = new UpdateUITask();
		m_bUpdateUI = true;
		m_task.execute();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		m_bUpdateUI = false;
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rv = true;
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Below the root, back goes up one folder. For example, "/mnt/sdcard/DCIM" goes to
			// "/mnt/sdcard", where the next back press closes the activity with the slide-out
			// animation.
			if (!m_fileCurrentPath.getPath().equals(m_szRoot))
			{
				m_fileCurrentPath = m_fileCurrentPath.getParentFile();
				UpdateFileList(m_fileCurrentPath);
				
				m_adapterLocal.notifyDataSetChanged();
				
				m_textCurrentPath.setText(m_fileCurrentPath.getPath());
			}
			else
			{
				finish();
				GroupFileLocalActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
		else
		{
			// Only the back key is consumed here (rv stays true). Every other key goes to the
			// default handling.
			rv = super.onKeyDown(keyCode, event);
		}
		return rv;
	}
	
	private void UpdateFileList(File fileCurrent)
	{
		// The same list object is reused and cleared, so the adapter keeps its reference to it.
		if (null == m_listFile)
		{
			m_listFile = new ArrayList<File>();
		}
		else
		{
			m_listFile.clear();
		}
		
		if (null != fileCurrent)
		{
			// listFiles returns null for a path that is not a readable directory, which leaves the
			// list empty.
			File[] arrayFiles = fileCurrent.listFiles();
			if (null != arrayFiles)
			{
				for (File file : arrayFiles)
				{
					// Hidden entries are never listed.
					if (file.isHidden())
						continue;
					m_listFile.add(file);
				}
			}
			// Sorting happens before the parent is inserted, so the parent row stays at index 0
			// whatever its name.
			Collections.sort(m_listFile, m_comparator);
			
			// For "/mnt/sdcard/Music" the parent "/mnt/sdcard" is put first. At the root itself no
			// parent row is added.
			if (!fileCurrent.getPath().equals(m_szRoot))
			{
				File fileParent = fileCurrent.getParentFile();
				m_listFile.add(0, fileParent);
			}
		}
	}
	
	private class MyFileComparator implements Comparator<File>
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			// Directories sort before files, then names compare case-insensitively. "a.txt",
			// folder "Z" and "B.doc" give Z, a.txt, B.doc.
			if (lhs.isDirectory() && rhs.isFile())
				return -1;
			else if (lhs.isFile() && rhs.isDirectory())
				return 1;
			else
				return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}
	
	// Called once per second, so the difference since the last call is the speed in bytes per second
	private void CalUploadSpeed()
	{
		for (GroupFileUploadSession session : m_listUploadSession)
		{
			// For example, 500000 bytes done now against 300000 at the last tick gives a speed of
			// 200000. The current count then becomes the baseline for the next tick.
			session.m_nSpeed = session.m_nDoneLength - session.m_nLastDoneLength;
			session.m_nLastDoneLength = session.m_nDoneLength;
		}
	}
	
	private class FileUploadAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listUploadSession.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return m_listUploadSession.get(arg0);
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}
		
		private class ViewHolder
		{
			RelativeLayout m_layoutAll;
			
			TextView m_textFilename;
			TextView m_textFinishSize;
			TextView m_textTotalSize;
			ImageView m_image;
			ProgressBar m_progress;
			TextView m_textSpeed;
			
			Button m_btnPause;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (null == convertView)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_file_download_undone, null);
				
				holder.m_image = (ImageView) convertView.findViewById(R.id.image_icon);
				holder.m_layoutAll = (RelativeLayout) convertView.findViewById(R.id.layout_all);
				holder.m_textFilename = (TextView) convertView.findViewById(R.id.text_filename);
				holder.m_textFinishSize = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_textTotalSize = (TextView) convertView.findViewById(R.id.text_size);
				holder.m_textSpeed = (TextView) convertView.findViewById(R.id.text_speed);
				holder.m_progress = (ProgressBar) convertView.findViewById(R.id.progress_download);
				
				holder.m_btnPause = (Button) convertView.findViewById(R.id.btn_pause);
				// Rows are recycled, so this listener is created once per row view. It reads the
				// position that getView last stored in the button's tag instead of capturing it.
				holder.m_btnPause.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						GroupFileUploadSession session = m_listUploadSession.get((Integer) v.getTag());
						if (session.IsPause())
						{
							session.Resume(m_ulGroupID);
						}
						else
						{
							session.Pause(m_ulGroupID);
						}
						
						// Redraws at once so the button label and icon show the new paused state
						// without waiting for the next one-second tick.
						m_adapterUpload.notifyDataSetChanged();
					}
				});
				
				holder.m_layoutAll.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// The position is read when the long-press happens, so the dialog acts on
						// the session shown at that moment. Choosing "取消" just closes the dialog.
						final int nPos = (Integer) v.getTag();
						AlertDialog.Builder builder = new AlertDialog.Builder(GroupFileLocalActivity.this);
						builder.setMessage("取消该上传任务？");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								GroupFileUploadSession session = m_listUploadSession.get(nPos);
								session.Cancel(m_ulGroupID);
							}
						});
						builder.setNegativeButton("取消", null);
						builder.create();
						builder.show();
						return true;
					}
				});
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The tags are refreshed on every bind because a recycled row may now show another
			// position than when its listeners were created.
			holder.m_btnPause.setTag(position);
			holder.m_layoutAll.setTag(position);
			
			GroupFileUploadSession session = m_listUploadSession.get(position);
			long uTotalLen = session.m_ulFileLength;
			int nFinishLen = session.m_nDoneLength;
			
			if (session.IsPause())
				holder.m_image.setImageResource(R.drawable.pause_btn);
			else
				holder.m_image.setImageResource(R.drawable.play_btn);
			holder.m_textFilename.setText(session.m_szFileName);
			holder.m_textTotalSize.setText("/"+CMTool.getFileSize(uTotalLen));
			holder.m_textFinishSize.setText(CMTool.getFileSize(nFinishLen));
			// The division is done in double and then truncated. For example, 250 of 1000 bytes
			// gives 25.
			int nProgress = (int) ((double)nFinishLen / (double)uTotalLen * 100);
			holder.m_progress.setProgress(nProgress);
			holder.m_textSpeed.setText(CMTool.getFileSize(session.m_nSpeed) + "/s");
			holder.m_btnPause.setText(session.IsPause() ? "继续" : "暂停");
			
			return convertView;
		}
		
	}
	
	private class MyFileAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listFile.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return m_listFile.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		private class ViewHolder
		{
			RelativeLayout m_layoutfile;
			
			ImageView m_imageIcon;
			TextView m_textFilename;
			TextView m_textTime;
			TextView m_textSize;
			TextView m_textGoBack;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder hoder = null;
			if (null == convertView)
			{
				hoder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item_file, null);
				hoder.m_layoutfile = (RelativeLayout) convertView.findViewById(R.id.layout_file);
				hoder.m_imageIcon = (ImageView) convertView.findViewById(R.id.image_icon);
				hoder.m_textFilename = (TextView) convertView.findViewById(R.id.text_filename);
				hoder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				hoder.m_textSize = (TextView) convertView.findViewById(R.id.text_size);
				
				hoder.m_textGoBack = (TextView) convertView.findViewById(R.id.text_goback);
				
				convertView.setTag(hoder);
			}
			else
			{
				hoder = (ViewHolder) convertView.getTag();
			}
			
			// Below the root, position 0 is the parent entry. It shows only the go-back text and
			// hides the name, time and size layout.
			if (0 == position && !m_fileCurrentPath.getPath().equals(m_szRoot))
			{
				hoder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
				hoder.m_layoutfile.setVisibility(View.GONE);
				hoder.m_textGoBack.setVisibility(View.VISIBLE);
			}
			else
			{
				File fileItem = m_listFile.get(position);
				
				hoder.m_layoutfile.setVisibility(View.VISIBLE);
				hoder.m_textGoBack.setVisibility(View.GONE);
				
				hoder.m_textFilename.setText(fileItem.getName());
				if (fileItem.isDirectory())
				{
					hoder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
					// A folder shows its number of entries, hidden ones included. When the folder
					// cannot be listed, list() returns null and the count shows 0.
					String[] arrayNames = fileItem.list();
					hoder.m_textSize.setText(String.format("共%d项", null == arrayNames ? 0 : arrayNames.length));
				}
				else
				{
					hoder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(GroupFileLocalActivity.this, fileItem.getName()));
					hoder.m_textSize.setText(CMTool.getFileSize(fileItem.length()));
				}
				// Uses the "yyyy-MM-dd HH:mm" format with an English locale, for example
				// 2000-01-31 09:05.
				hoder.m_textTime.setText(m_sdf.format(new Date(fileItem.lastModified())));
			}
			
			return convertView;
		}
		
	}
	
	private class UpdateUITask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			// Runs on a worker thread. Each pass updates speeds and then posts a progress event,
			// so the list redraws about once per second while m_bUpdateUI stays true.
			while (m_bUpdateUI)
			{
				CalUploadSpeed();
				// The empty string carries no data. It only triggers onProgressUpdate on the UI
				// thread, where the adapter may be notified.
				publishProgress("");
				
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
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
		protected void onProgressUpdate(String... values)
		{
			m_adapterUpload.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
		
	}
}
