/*
 * Two-page screen for uploading. The first page browses the local file system under a fixed root
 * and opens a detail screen for a chosen file; the second lists the application's upload sessions
 * with progress, speed, pause/resume and cancel. UpdateFileList rebuilds m_listFile in place, and
 * the browse adapter reads that list directly, so every rebuild must be followed by
 * notifyDataSetChanged. While the screen is resumed, an AsyncTask ticks once a second, computing
 * each session's speed and refreshing the upload list; onPause clears m_bUpdateUI to stop that
 * loop.
 */
package cn.zh.personal;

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
import cn.zh.app.FileUploadSession;
import cn.zh.app.MyApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileLocalActivity extends BaseActivity {
	/**
	 * Top of browsing: navigation compares path strings to this value, so both the back key and
	 * the parent row stop here.
	 */
	private String m_szRoot = "/mnt/sdcard";
	private MyApplication m_app;
	private Button m_btnBack;
	private Button m_btnLocal;
	private Button m_btnUploading;
	private TextView m_textHeaderTitle;
	/**
	 * Directory being shown; it stays null until onCreate sets it to the root.
	 */
	private File m_fileCurrentPath;
	private TextView m_textCurrentPath;
	/**
	 * Shared by UpdateFileList and MyFileAdapter; when the view is not at the root, its first
	 * element is the parent directory, shown as a go-back row.
	 */
	private List<File> m_listFile;
	private MyFileComparator m_comparator = new MyFileComparator();
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.ENGLISH);
	private ViewPager m_ViewPager; // 页卡内容
	private View m_viewLocal;
	private View m_viewUploading;
	private ListView m_listLocal;
	private ListView m_listUpload;
	private MyFileAdapter m_adapterLocal;
	/**
	 * Sessions obtained from the file manager; the upload adapter, the speed calculation and the
	 * row click handlers all index into this list by position.
	 */
	private List<FileUploadSession> m_listUploadSession;
	private FileUploadAdapter m_adapterUpload;
	private ArrayList<View> m_arrayViews;
	private PagerAdapter m_pagerAdaper;
	private UpdateUITask m_task;
	/**
	 * Loop flag for UpdateUITask: onResume sets it true before the task starts, and onPause sets
	 * it false, which ends the loop after its current one-second sleep.
	 */
	private boolean m_bUpdateUI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_local);
		m_app = (MyApplication) this.getApplication();
		m_listUploadSession = m_app.m_FileMgrImpl.GetFileUploadSessionList();
		// m_fileCurrentPath is still null at this point, so this call only creates an empty
		// m_listFile; the real listing happens after the root is set below.
		UpdateFileList(m_fileCurrentPath);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_ViewPager = (ViewPager) findViewById(R.id.first_welcome_viewpager);
		m_btnLocal = (Button) findViewById(R.id.btn_done);
		m_btnUploading = (Button) findViewById(R.id.btn_undone);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("文件上传");

		m_btnLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tab buttons only switch pages with a smooth scroll; their styling changes in
				// onPageSelected, not here.
				m_ViewPager.setCurrentItem(0, true);

			}
		});
		m_btnUploading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_ViewPager.setCurrentItem(1, true);
			}
		});

		m_viewLocal = LayoutInflater.from(this).inflate(
				R.layout.view_file_local, null);
		m_viewUploading = LayoutInflater.from(this).inflate(
				R.layout.view_download, null);
		m_listLocal = (ListView) m_viewLocal.findViewById(R.id.list_file);
		m_listUpload = (ListView) m_viewUploading
				.findViewById(R.id.list_download);
		m_adapterLocal = new MyFileAdapter();
		m_listLocal.setAdapter(m_adapterLocal);
		m_adapterUpload = new FileUploadAdapter();
		m_listUpload.setAdapter(m_adapterUpload);

		m_textCurrentPath = (TextView) m_viewLocal.findViewById(R.id.text_path);
		m_fileCurrentPath = new File(m_szRoot);
		m_textCurrentPath.setText(m_fileCurrentPath.getPath());
		UpdateFileList(m_fileCurrentPath);
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileLocalActivity.this.finish();
				FileLocalActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_listLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 can be the parent-directory entry, which is a directory, so clicking
				// it walks up the same way as entering a subfolder.
				File fileItem = (File) m_adapterLocal.getItem(position);
				if (fileItem.isDirectory()) {
					m_fileCurrentPath = fileItem;
					UpdateFileList(m_fileCurrentPath);
					m_adapterLocal.notifyDataSetChanged();
					m_textCurrentPath.setText(m_fileCurrentPath.getPath());
				} else {
					// Plain files open the detail screen with the extras type "local" and the
					// file's absolute path.
					Intent intent = new Intent(FileLocalActivity.this,
							FileDetailActivity.class);
					intent.putExtra("type", "local");
					intent.putExtra("filepath", fileItem.getAbsolutePath());
					startActivity(intent);
					FileLocalActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		m_arrayViews = new ArrayList<View>();
		m_arrayViews.add(m_viewLocal);
		m_arrayViews.add(m_viewUploading);
		// The two pages are the views built above, kept for the activity's lifetime;
		// instantiateItem attaches the stored view and returns it as its key, so isViewFromObject
		// can compare by identity.
		m_pagerAdaper = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return m_arrayViews.size();
			}

			@Override
			public void destroyItem(View container, int position,
					Object object) {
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
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// The selected tab gets the bg_related background and title color, and the other
				// tab gets a cleared background and the body text color; position 0 is the local
				// browser and 1 is the upload list.
				if (arg0 == 0) {
					m_btnLocal.setBackgroundResource(R.drawable.bg_related);
					m_btnUploading.setBackgroundColor(0);
					m_btnLocal.setTextColor(getResources().getColor(
							R.color.text_title));
					m_btnUploading.setTextColor(getResources().getColor(
							R.color.body_text_color));
				} else if (arg0 == 1) {
					m_btnUploading.setBackgroundResource(R.drawable.bg_related);
					m_btnLocal.setBackgroundColor(0);
					m_btnUploading.setTextColor(getResources().getColor(
							R.color.text_title));
					m_btnLocal.setTextColor(getResources().getColor(
							R.color.body_text_color));
				}
			}

		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A missing "type" extra counts as true and shows the local page; false switches to the
		// upload list.
		boolean bType = intent.getBooleanExtra("type", true);
		if (bType) {
			m_ViewPager.setCurrentItem(0, true);
		} else {
			m_ViewPager.setCurrentItem(1, true);

		}
		// onResume reads the latest intent, not the one that first started this screen.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		Intent intent = getIntent();
		// Only a false "type" forces the upload page, without animation; otherwise the current
		// page is left unchanged.
		boolean bType = intent.getBooleanExtra("type", true);
		if (bType) {

		} else {
			m_ViewPager.setCurrentItem(1, false);
		}
		// A fresh task is created on every resume because an AsyncTask can be executed only once;
		// the flag is set before execute so the loop in doInBackground does not exit immediately.
		m_task = new UpdateUITask();
		m_bUpdateUI = true;
		m_task.execute();
		super.onResume();
	}

	@Override
	protected void onPause() {
		m_bUpdateUI = false;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks up one directory until the path string equals m_szRoot, and only then
			// closes the screen; for example, from /mnt/sdcard/a/b two presses reach the root and
			// a third finishes the activity.
			if (!m_fileCurrentPath.getPath().equals(m_szRoot)) {
				m_fileCurrentPath = m_fileCurrentPath.getParentFile();
				UpdateFileList(m_fileCurrentPath);
				m_adapterLocal.notifyDataSetChanged();
				m_textCurrentPath.setText(m_fileCurrentPath.getPath());
			} else {
				this.finish();
				this.overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
			bConsumed = true;
		} else {
			bConsumed = super.onKeyDown(keyCode, event);
		}
		return bConsumed;
	}

	/**
	 * Rebuilds m_listFile in place so the adapter keeps the same list object. It clears the list,
	 * adds the non-hidden children of fileCurrent and sorts them. When the view is not at the
	 * root, it then inserts the parent at index 0, after sorting, so the parent stays first. A
	 * null argument leaves the list empty.
	 */
	private void UpdateFileList(File fileCurrent) {
		if (m_listFile == null) {
			m_listFile = new ArrayList<File>();
		} else {
			m_listFile.clear();
		}
		if (fileCurrent != null) {
			// listFiles() returns null for unreadable directories
			File[] files = fileCurrent.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!file.isHidden()) {
						m_listFile.add(file);
					}
				}
			}
			Collections.sort(m_listFile, m_comparator);
			if (!fileCurrent.getPath().equals(m_szRoot)) {
				File fileParent = fileCurrent.getParentFile();
				m_listFile.add(0, fileParent);
			}
		}
	}

	private class MyFileComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			// Directories sort before files; otherwise names are compared ignoring case, so
			// "b.txt" comes before "C.txt".
			if (lhs.isDirectory() && rhs.isFile()) {
				return -1;
			} else if (lhs.isFile() && rhs.isDirectory()) {
				return 1;
			} else {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		}

	}

	/**
	 * Browse-page adapter that reads m_listFile directly; rows are recycled through a ViewHolder
	 * stored as the view's tag.
	 */
	private class MyFileAdapter extends BaseAdapter {
		private class ViewHolder {
			RelativeLayout m_layoutfile;
			ImageView m_imageIcon;
			TextView m_textFilename;
			TextView m_textTime;
			TextView m_textSize;
			TextView m_textGoBack;
		}

		@Override
		public int getCount() {
			return m_listFile.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listFile.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_file, null);
				holder.m_layoutfile = (RelativeLayout) convertView
						.findViewById(R.id.layout_file);
				holder.m_imageIcon = (ImageView) convertView
						.findViewById(R.id.image_icon);
				holder.m_textFilename = (TextView) convertView
						.findViewById(R.id.text_filename);
				holder.m_textTime = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.m_textSize = (TextView) convertView
						.findViewById(R.id.text_size);
				holder.m_textGoBack = (TextView) convertView
						.findViewById(R.id.text_goback);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// First row is the "go back" entry when not at the root
			if (position == 0 && !m_fileCurrentPath.getPath().equals(m_szRoot)) {
				// The go-back row hides the file details layout, so the other branch must restore
				// both visibilities on a recycled row.
				holder.m_imageIcon.setImageResource(R.drawable.icon_small_folder);
				holder.m_layoutfile.setVisibility(View.GONE);
				holder.m_textGoBack.setVisibility(View.VISIBLE);
			} else {
				File fileItem = m_listFile.get(position);
				holder.m_layoutfile.setVisibility(View.VISIBLE);
				holder.m_textGoBack.setVisibility(View.GONE);
				holder.m_textFilename.setText(fileItem.getName());
				if (fileItem.isDirectory()) {
					holder.m_imageIcon
							.setImageResource(R.drawable.icon_small_folder);
					// For directories the size column shows the number of children; list() may
					// return null, which is shown as 0.
					String[] children = fileItem.list();
					holder.m_textSize.setText(String.format("共%d项",
							children == null ? 0 : children.length));
				} else {
					holder.m_imageIcon.setImageResource(FileTool
							.getFileSmallIcon(FileLocalActivity.this,
									fileItem.getName()));
					holder.m_textSize.setText(CMTool.getFileSize(fileItem
							.length()));
				}
				// The time is set on every non-go-back bind, so a recycled row never keeps an old
				// value.
				holder.m_textTime.setText(m_sdf.format(new Date(fileItem
						.lastModified())));
			}

			return convertView;
		}
	}

	/**
	 * Upload-page adapter over m_listUploadSession; UpdateUITask refreshes it every second, and it
	 * also refreshes after each pause or resume.
	 */
	private class FileUploadAdapter extends BaseAdapter {

		private class ViewHolder {
			RelativeLayout m_layoutAll;
			// 文件图标
			ImageView m_image;
			// 文件名
			TextView m_textFilename;
			TextView m_textFinishSize;
			TextView m_textSpeed;
			// 显示文件的大小
			TextView m_textTotalSize;
			Button m_btnPause;
			ProgressBar m_progress;
		}

		@Override
		public int getCount() {
			return m_listUploadSession.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listUploadSession.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.list_item_file_download_undone, null);
				holder.m_image = (ImageView) convertView
						.findViewById(R.id.image_icon);
				holder.m_layoutAll = (RelativeLayout) convertView
						.findViewById(R.id.layout_all);
				holder.m_textFilename = (TextView) convertView
						.findViewById(R.id.text_filename);
				holder.m_textFinishSize = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.m_textTotalSize = (TextView) convertView
						.findViewById(R.id.text_size);
				holder.m_textSpeed = (TextView) convertView
						.findViewById(R.id.text_speed);
				holder.m_progress = (ProgressBar) convertView
						.findViewById(R.id.progress_download);
				holder.m_btnPause = (Button) convertView
						.findViewById(R.id.btn_pause);
				// Listeners are attached once per inflated row, and that row is reused for other
				// positions, so they read the current position from the view tag set below instead
				// of capturing it.
				holder.m_btnPause.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FileUploadSession session = m_listUploadSession
								.get((Integer) v.getTag());
						if (session.IsPause()) {
							session.Resume();
						} else {
							session.Pause();
						}
						m_adapterUpload.notifyDataSetChanged();
					}
				});
				holder.m_layoutAll
						.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								final int nPosition = (Integer) v.getTag();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										FileLocalActivity.this);
								builder.setMessage("取消该上传任务？");
								builder.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Cancel is called on the session at the position
												// read when the dialog opened; no refresh is
												// requested here, and the next timer tick redraws
												// the list.
												FileUploadSession session = m_listUploadSession
														.get(nPosition);
												session.Cancel();
											}

										});
								builder.setNegativeButton("取消", null);
								builder.create();
								builder.show();
								return true;
							}
						});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Tags are rewritten on every bind so a recycled row points at its current position.
			holder.m_btnPause.setTag(position);
			holder.m_layoutAll.setTag(position);
			FileUploadSession session = m_listUploadSession.get(position);
			long ulFileLength = session.m_ulFileLength;
			int nFinishSize = session.m_nDoneLength;
			// A paused session shows the pause_btn image and the "继续" label; a running one shows
			// play_btn and "暂停".
			if (session.IsPause()) {
				holder.m_image.setImageResource(R.drawable.pause_btn);
			} else {
				holder.m_image.setImageResource(R.drawable.play_btn);
			}
			holder.m_textFilename.setText(session.m_szFileName);
			holder.m_textTotalSize.setText("/"
					+ CMTool.getFileSize(ulFileLength));
			holder.m_textFinishSize.setText(CMTool.getFileSize(nFinishSize));
			// Percentage of bytes done: 250 of 1000 gives 0.25 × 100 = 25.
			int nProgress = (int) (((double) nFinishSize / ulFileLength) * 100);
			holder.m_progress.setProgress(nProgress);
			// m_nSpeed is the byte count added during the last one-second tick of CalUploadSpeed,
			// hence the "/s" suffix.
			holder.m_textSpeed.setText(CMTool.getFileSize(session.m_nSpeed)
					+ "/s");
			holder.m_btnPause.setText(session.IsPause() ? "继续" : "暂停");
			return convertView;
		}

	}

	/**
	 * Sets each session's speed to the bytes completed since the previous call, then records the
	 * current count; with calls one second apart, going from 3000 to 5000 done gives a speed of
	 * 2000 per second.
	 */
	private void CalUploadSpeed() {
		for (FileUploadSession session : m_listUploadSession) {
			session.m_nSpeed = session.m_nDoneLength - session.m_nLastDoneLength;
			session.m_nLastDoneLength = session.m_nDoneLength;
		}
	}

	/**
	 * Background timer: doInBackground recalculates speeds and publishes a progress event about
	 * once per second until m_bUpdateUI turns false. onProgressUpdate runs on the UI thread, where
	 * redrawing the list is allowed.
	 */
	private class UpdateUITask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			while (m_bUpdateUI) {
				CalUploadSpeed();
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// This redraws every upload row, picking up the new speeds as well as any progress,
			// pause or cancel changes since the last tick.
			m_adapterUpload.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

	}

}
