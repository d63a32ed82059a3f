/*
 * Shows the user's file downloads on two swipeable pages: page 0 lists finished files and page 1
 * lists downloads in progress, each in its own ListView with its own adapter. Both adapters read
 * the lists returned by the application's file manager, so file deletions, session pause and
 * cancel actions, and new downloads appear in the rows. While the activity is resumed, an
 * AsyncTask wakes once a second to recompute each session's speed and refresh both lists. The
 * header's right-hand text deletes all finished files, and the boolean "type" extra in the
 * launching intent selects the first page.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

public class FileDownloadActivity extends BaseActivity {
	/**
	 * Minute precision for the finished file's last-modified time, with an English locale so the
	 * digits are not localized.
	 */
	private SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	private MyApplication m_app;
	private Button m_btnBack;
	private TextView m_textHeaderTitle;
	private TextView m_textRight;

	private Button m_btnDone; // 已完成按钮
	private Button m_btnUndone; // 正在下载按钮
	private ViewPager m_ViewPager; // ViewPager，用来显示下面两个ListView组成的pager
	private View m_viewFinish; // 已完成的ListView
	private View m_viewDownload; // 下载中的ListView

	private ListView m_listViewUndone;
	private ListView m_listViewDone;
	private FileDownloadAdapter m_adapterDownload; // 正在下载任务的适配器
	private FileFinishAdapter m_adapterFinish; // 已经完成任务的适配器
	private PagerAdapter m_pagerAdaper; // ViewPager里面的子ListView间的适配器
	private ArrayList<View> m_arrayViews;

	private List<File> m_listDownloadFile; // 已经下载完成并保存到SD卡的文件列表
	private List<FileDownloadSession> m_listDownloadSession; // 正在下载任务的列表

	/**
	 * The flag is the loop condition of m_task: onResume sets it true before starting the task,
	 * and onPause sets it false so the loop exits after its current sleep.
	 */
	private UpdateUITask m_task;
	private boolean m_bUpdateUI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_download);

		m_app = (MyApplication) this.getApplication();
		m_listDownloadSession = m_app.m_FileMgrImpl.GetFileDownloadSessionList();
		m_listDownloadFile = m_app.m_FileMgrImpl.GetDownloadFileList();

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_ViewPager = (ViewPager) findViewById(R.id.viewpager);
		m_btnDone = (Button) findViewById(R.id.btn_done);
		m_btnUndone = (Button) findViewById(R.id.btn_undone);

		m_textRight = (TextView) findViewById(R.id.text_right);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("文件下载");

		m_textRight.setVisibility(View.VISIBLE);
		m_textRight.setText("清空");

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_textRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty list means there is nothing to delete, so no confirmation dialog is
				// shown.
				if (m_listDownloadFile.size() == 0) {
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(FileDownloadActivity.this);
				builder.setMessage("删除所有已下载的文件？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each file is deleted from storage first; the list is then cleared and
						// the finished page refreshed so no row points at a removed file.
						for (File fileTmp : m_listDownloadFile) {
							fileTmp.delete();
						}
						m_listDownloadFile.clear();
						m_adapterFinish.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
			}
		});
		m_btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page indices follow the order of m_arrayViews: 0 is the finished page and 1 is
				// the downloading page.
				m_ViewPager.setCurrentItem(0, true);
			}
		});
		m_btnUndone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_ViewPager.setCurrentItem(1, true);
			}
		});

		// R.layout.view_download布局文件里面有一个ListView，用来展示下载任务，FileDownloadActivity的布局文件里面有一个ViewPager,用来组织两个ListView
		m_viewDownload = LayoutInflater.from(this).inflate(R.layout.view_download, null);
		// Both pages inflate the same layout, so each ListView must be looked up through its own
		// inflated view rather than through the activity.
		m_viewFinish = LayoutInflater.from(this).inflate(R.layout.view_download, null);

		m_listViewUndone = (ListView) m_viewDownload.findViewById(R.id.list_download);
		m_listViewDone = (ListView) m_viewFinish.findViewById(R.id.list_download);
		m_adapterDownload = new FileDownloadAdapter();
		m_listViewUndone.setAdapter(m_adapterDownload);

		m_adapterFinish = new FileFinishAdapter();
		m_listViewDone.setAdapter(m_adapterFinish);
		m_listViewDone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(FileDownloadActivity.this, FileDetailActivity.class);
					intent.putExtra("type", "download");
					// The row position indexes m_listDownloadFile directly, because
					// FileFinishAdapter builds its rows from that same list in the same order.
					intent.putExtra("filepath", m_listDownloadFile.get(position).getAbsolutePath());
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});

		// The insertion order here defines the page indices that the tab buttons, onPageSelected
		// and the "type" extra rely on.
		m_arrayViews = new ArrayList<View>();
		m_arrayViews.add(m_viewFinish);
		m_arrayViews.add(m_viewDownload);

		// The two page views are created once and kept in m_arrayViews. instantiateItem returns
		// the view itself as the page key, which is why isViewFromObject can compare by identity,
		// and destroyItem only detaches the view.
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
			public void destroyItem(View container, int position, Object object) {
				((ViewPager)container).removeView(m_arrayViews.get(position));
			}
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager)container).addView(m_arrayViews.get(position));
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
				// Highlights the tab of the selected page and resets the other tab to a
				// transparent background and body text color.
				if (arg0 == 0) {
					m_btnDone.setBackgroundResource(R.drawable.bg_related);
					m_btnUndone.setBackgroundColor(Color.TRANSPARENT);
					m_btnDone.setTextColor(getResources().getColor(R.color.text_title));
					m_btnUndone.setTextColor(getResources().getColor(R.color.body_text_color));
				} else if (arg0 == 1) {
					m_btnUndone.setBackgroundResource(R.drawable.bg_related);
					m_btnDone.setBackgroundColor(Color.TRANSPARENT);
					m_btnUndone.setTextColor(getResources().getColor(R.color.text_title));
					m_btnDone.setTextColor(getResources().getColor(R.color.body_text_color));
				}
			}
		});

		// 根据intent里面的type参数来选择当前页面(第一页还是第二页)
		Intent intent = getIntent();
		// A missing extra defaults to true and opens the finished page. false opens the
		// downloading page, and the switch is not animated on first display.
		boolean bDoneTask = intent.getBooleanExtra("type", true);
		if (bDoneTask) {
			m_ViewPager.setCurrentItem(0, false);
		} else {
			m_ViewPager.setCurrentItem(1, false);
		}
	}

	@Override
	protected void onResume() {
		// A fresh task is created on every resume because an AsyncTask instance can be executed
		// only once.
		m_task = new UpdateUITask();
		m_bUpdateUI = true;
		m_task.execute();

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only the flag is cleared. The background loop notices it on its next check, at most
		// about one second later.
		m_bUpdateUI = false;

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key finishes the activity with the same slide animation as the header
		// back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent reaching this instance uses the same "type" rule as onCreate, but animates
		// the page change.
		boolean bDoneTask = intent.getBooleanExtra("type", true);
		if (bDoneTask) {
			m_ViewPager.setCurrentItem(0, true);
		} else {
			m_ViewPager.setCurrentItem(1, true);
		}

		super.onNewIntent(intent);
	}

	/**
	 * @功能 显示文件下载列表(包括已下载完成任务，当前正在下载任务)的定时更新UI任务的异步任务类。每隔一秒显示一次
	 * 文件下载任务的当前下载的文件大小，下载速度等信息
	 */
	private class UpdateUITask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Each pass updates the speeds on this background thread, then hands a UI refresh to
			// the main thread through publishProgress. The string passed there is ignored.
			while (m_bUpdateUI) {
				CalDownloadSpeed();
				publishProgress("");
				// 每隔一秒进行一次UI更新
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
			// Both adapters are refreshed on each tick, so byte counts, progress and speed update,
			// and files added to the finished list appear without user action.
			m_adapterDownload.notifyDataSetChanged();
			m_adapterFinish.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
	}

	/**
	 * @功能 保存下载列表里面每个文件下载任务的当前已下载完成的文件大小，计算下载速度
	 */
	private void CalDownloadSpeed() {
		for (FileDownloadSession session : m_listDownloadSession) {
			// The difference between the current and the previous byte count is the number of
			// bytes received since the last one-second tick, e.g. 8192 then 20480 gives a speed of
			// 12288, shown as bytes per second.
			session.m_nSpeed = session.m_nDoneLength - session.m_nLastDoneLength;
			session.m_nLastDoneLength = session.m_nDoneLength;
		}
	}

	/**
	 * 显示当前正在下载任务的适配器(ListView适配器)
	 */
	private class FileDownloadAdapter extends BaseAdapter {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Listeners are attached only when a row view is first inflated. Because views are
			// recycled, they read the row index from the view tag at click time instead of
			// capturing position.
			if (convertView == null) {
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
				
				holder.m_btnPause.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 行号保存在tag里，视图被复用时随之更新
						FileDownloadSession session = m_listDownloadSession.get((Integer) v.getTag());
						// Toggles the session, then refreshes the list so the button label and
						// icon reflect the new state immediately.
						if (session.IsPause()) {
							session.Resume();
						} else {
							session.Pause();
						}
						m_adapterDownload.notifyDataSetChanged();
					}
				});
				holder.m_layoutAll.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The index is read when the long click happens and captured for the
						// dialog, so the confirm button cancels the session that was pressed.
						final int nPosition = (Integer) v.getTag();
						AlertDialog.Builder builder = new AlertDialog.Builder(FileDownloadActivity.this);
						builder.setMessage("取消该下载任务？");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FileDownloadSession session = m_listDownloadSession.get(nPosition);
								// Cancel deletes the session's files and removes it from the
								// manager's session list; the next refresh drops its row.
								session.Cancel();
							}
						});
						builder.setNegativeButton("取消", null);
						builder.create();
						builder.show();
						
						return true;
					}
				});

				convertView.setTag(holder); //为view设置标签
			} else {
				holder = (ViewHolder) convertView.getTag(); //取出holder
			}
			// Tags are rewritten on every bind because a recycled view may previously have shown a
			// different row.
			holder.m_btnPause.setTag(position);
			holder.m_layoutAll.setTag(position);

			FileDownloadSession session = m_listDownloadSession.get(position);
			long nFullLength = session.m_ulFileLength;
			int nLength = session.m_nDoneLength;

			// The pause_btn image is shown while the session is paused, and play_btn while it is
			// running.
			if (session.IsPause()) {
				holder.m_image.setImageResource(R.drawable.pause_btn);
			} else {
				holder.m_image.setImageResource(R.drawable.play_btn);
			}
			holder.m_textFilename.setText(session.m_szFileName);
			holder.m_textTotalSize.setText("/" + CMTool.getFileSize(nFullLength));
			holder.m_textFinishSize.setText(CMTool.getFileSize(nLength));
			// The ratio is computed in double to avoid integer truncation before scaling, e.g.
			// 2048 of 8192 bytes gives 25.
			int nProgess = (int)((double)nLength / (double)nFullLength * 100);
			holder.m_progress.setProgress(nProgess);
			holder.m_textSpeed.setText(CMTool.getFileSize(session.m_nSpeed) + "/s");
			holder.m_btnPause.setText(session.IsPause() ? "继续" : "暂停");

			return convertView;
		}

		private class ViewHolder {
			ImageView m_image;
			RelativeLayout m_layoutAll;
			TextView m_textFilename;
			TextView m_textFinishSize;
			TextView m_textTotalSize;
			TextView m_textSpeed;
			ProgressBar m_progress;
			Button m_btnPause;
		}
	}

    /**
     * 显示已经下载完成任务的适配器(ListView适配器)
     */
	private class FileFinishAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = getLayoutInflater().inflate(R.layout.list_item_file, null);
				holder.m_imageIcon = (ImageView) convertView.findViewById(R.id.image_icon);
				holder.m_textFilename = (TextView) convertView.findViewById(R.id.text_filename);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_textSize = (TextView) convertView.findViewById(R.id.text_size);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The filename, type icon, size on disk and last-modified time are all read from the
			// File at bind time.
			File fileFile = m_listDownloadFile.get(position);
			holder.m_textFilename.setText(fileFile.getName());
			holder.m_imageIcon.setImageResource(FileTool.getFileSmallIcon(FileDownloadActivity.this, fileFile.getName()));
			holder.m_textSize.setText(CMTool.getFileSize(fileFile.length()));
			holder.m_textTime.setText(m_sdf.format(new Date(fileFile.lastModified())));
			
			return convertView;
		}
		
		private class ViewHolder {
			ImageView m_imageIcon;
			TextView m_textFilename;
			TextView m_textTime;
			TextView m_textSize;
		}
	}
}
