/*
 * Shows the local user's news browsing history in a paged list backed by DBMgr, with tap to open,
 * long-press to delete one item, and an edit mode for deleting several or all. onCreateView wires
 * the views and listeners, then FetchHistoryList appends the first page to m_data and advances
 * m_startrow. Scrolling to the footer fetches the next page. m_data is the one list shared by the
 * listeners and MyAdapter. Deletions remove rows from the database first, then from m_data, then
 * refresh the adapter. Whether edit mode is on is read from the visibility of m_layoutDel, which
 * getView checks to show or hide each row's checkbox.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNewsMark;
import cn.zh.view.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewsHistoryListFragment extends Fragment {
	private ListView m_listNews;
	/**
	 * Loaded history items in display order; list positions index straight into it, and each
	 * item's m_bSelected holds its checkbox state in edit mode.
	 */
	private List<ImsNewsMark> m_data = new ArrayList<ImsNewsMark>();
	private MyApplication m_application;
	private Button m_btnMore;
	private TextView m_btnAllDelete;
	private RelativeLayout m_layoutDel;
	private TextView m_btnCancle;
	private TextView m_btnDelete;
	private View m_viewMore;
	private Button m_btnBack;
	private MyAdapter m_adapter;
	/**
	 * Offset of the next page request. Each fetch adds m_rowcount, so after two fetches it is 18.
	 * It is lowered by one for each deleted row, so the offset shrinks by as many rows as the list
	 * does.
	 */
	private int m_startrow = 0;
	/**
	 * Page size passed to GetNewsHistoryList on every fetch.
	 */
	private int m_rowcount = 9;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_news_history, null);
		
		m_application = (MyApplication) getActivity().getApplication();
		m_listNews = (ListView)view.findViewById(R.id.list_news);
		m_btnMore = (Button)view.findViewById(R.id.button_more);
		m_layoutDel = (RelativeLayout)view.findViewById(R.id.layout_del);
		m_btnCancle = (TextView)view.findViewById(R.id.button_cancle);
		m_btnDelete = (TextView)view.findViewById(R.id.button_delete);
		m_btnAllDelete = (TextView)view.findViewById(R.id.button_all_delete);
		// Footer shown under the last row while another page is loading; FetchHistoryList hides it
		// again once the page is added.
		m_viewMore = getActivity().getLayoutInflater().inflate(R.layout.get_more, null);
		m_btnBack = (Button)view.findViewById(R.id.button_back);
		
		m_adapter = new MyAdapter(getActivity());
		// The footer is added before setAdapter, and it makes the list one longer than m_data.
		// That is why the click handlers ignore positions at or past m_data.size().
		m_listNews.addFooterView(m_viewMore);
		m_listNews.setAdapter(m_adapter);
		m_btnMore.setVisibility(View.VISIBLE);
		FetchHistoryList();
		
		//点击查看详情
		m_listNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (position >= m_data.size()) return;
				ImsNewsMark imsNewsMark = m_data.get(position);				
				
				Intent intent = new Intent(getActivity(), NewsHistoryViewActivity.class);
				intent.putExtra("newsid", imsNewsMark.m_imsNews.m_ulNewsID);
				intent.putExtra("typemark", "history");				
				startActivity(intent);
				
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});			
		
		//长按删除
		m_listNews.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// Returning false for the footer leaves the long press unhandled, so no dialog
				// opens.
				if (position >= m_data.size()) return false;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("删除历史");
				builder.setMessage("删除该条浏览历史？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DBMgr.DelImsNews(m_application.GetLocalUserID(), m_data.get(position).m_imsNews.m_ulNewsID);
						m_data.remove(position);
						// Pulls the paging offset back one row so the next fetch offset stays in
						// step with the removed row.
						m_startrow--;
						m_adapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
				return true;
			}
		});
		
		//滚动到底部
		m_listNews.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// getCount includes the footer, so this holds only when the footer row is on
					// screen. With 9 items and a footer, getCount is 10 and the last visible
					// position must be 9.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						//置更多视图可视
						m_viewMore.setVisibility(View.VISIBLE);
						FetchHistoryList();							
					} else {
						m_viewMore.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});		
		
		//后退
		m_btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//编辑
		m_btnMore.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Edit mode is only this layout's visibility; refreshing the adapter makes getView
				// show the checkboxes.
				m_layoutDel.setVisibility(View.VISIBLE);
				m_adapter.notifyDataSetChanged();
			}
		});
		
		//全部删除
		m_btnAllDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (m_data.size() == 0) {
					// Duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(getActivity(), "没有要删除的历史记录", 1).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("清空历史记录");
					builder.setMessage("清空所有历史记录？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DBMgr.ClearImsNews(m_application.GetLocalUserID());
							
							m_layoutDel.setVisibility(View.GONE);
							m_data.clear();
							m_adapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});
		
		//删除
		m_btnDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Counts the checked items first so the dialog opens only when there is something
				// to delete.
				int nNumber = 0;
				for (int i = 0; i < m_data.size(); i++) {
					if (m_data.get(i).m_bSelected) {
						nNumber++;
					}
				}
				
				if (nNumber == 0) {
					Toast toast = Toast.makeText(getActivity(), "至少选择一条历史记录进行删除", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("删除历史记录");
					builder.setMessage("删除所选历史记录？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Database rows are deleted in a first pass while every index is still
							// valid, before any item leaves m_data.
							for (int i = 0; i < m_data.size(); i++) {
								if (m_data.get(i).m_bSelected) {
									DBMgr.DelImsNews(m_application.GetLocalUserID(), m_data.get(i).m_imsNews.m_ulNewsID);
								}
							}
							
							for (int i = 0; i < m_data.size(); i++) {
								if (m_data.get(i).m_bSelected) {
									m_data.remove(i);
									m_startrow--;
									
									// After a removal the next item shifts into index i, so i is
									// stepped back to check that slot again rather than skip it.
									i--;
								}
							}
							
							// Leaving edit mode here makes the next getView calls hide the
							// checkboxes.
							m_layoutDel.setVisibility(View.GONE);
							m_adapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});
		
		//取消
		m_btnCancle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_layoutDel.setVisibility(View.GONE);
				m_adapter.notifyDataSetChanged();
			}
		});
		
		return view;
	}
		
	private void FetchHistoryList() {		
		// Appends the next page after the rows already loaded, using m_startrow as the offset and
		// m_rowcount as the page size.
		m_data.addAll(DBMgr.GetNewsHistoryList(m_application.GetLocalUserID(), m_startrow, m_rowcount));
		m_startrow += m_rowcount;
		m_adapter.notifyDataSetChanged();
		
		m_viewMore.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Row adapter over m_data that reads the fragment's edit-mode layout to decide whether
	 * checkboxes show.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private AsyncImageLoader imageLoader;
		
		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
			imageLoader = new AsyncImageLoader(context);
		}

		@Override
		public int getCount() {
			return m_data.size();
		}

		/**
		 * The click listeners read m_data by position and never call getItem or getItemId.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int index = position; 
			
			ViewHolder holder;
			
			// Rows are recycled. A new view is inflated only when none is handed back, and its
			// child views are cached in a ViewHolder on the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.index_news_list, null);
				holder.m_textName = (TextView)convertView.findViewById(R.id.text_name);
				holder.m_textType = (TextView)convertView.findViewById(R.id.text_type);
				holder.m_textTime = (TextView)convertView.findViewById(R.id.text_time);
				holder.m_cbDelete = (CheckBox)convertView.findViewById(R.id.cb_delete);
				holder.m_imageDetail = (ImageView)convertView.findViewById(R.id.image_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// A fresh listener bound to this position replaces any listener left from the row's
			// earlier position before setChecked runs. Otherwise the change below would be written
			// into another item.
			holder.m_cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						m_data.get(index).m_bSelected = true;
					} else {
						m_data.get(index).m_bSelected = false;
					}
				}
			});
			
			if (m_layoutDel.getVisibility() == View.VISIBLE) {
				holder.m_cbDelete.setVisibility(View.VISIBLE);				
				holder.m_cbDelete.setChecked(m_data.get(position).m_bSelected);
			} else {
				// Outside edit mode this unchecks the box. Because the listener is already
				// attached, any change also sets this item's m_bSelected to false, so leaving edit
				// mode clears the choices for rows that get redrawn.
				holder.m_cbDelete.setChecked(false);
				holder.m_cbDelete.setVisibility(View.INVISIBLE);
			}
			
			holder.m_textName.setText(m_data.get(position).m_imsNews.m_szTitle);
			// Items of type "中央" show only the department; all others show department, province
			// and city separated by spaces.
			if (m_data.get(position).m_imsNews.m_szType.equals("中央")) {
				holder.m_textType.setText(m_data.get(position).m_imsNews.m_szDepartment);
			} else {
				String szType = String.format("%s %s %s", m_data.get(position).m_imsNews.m_szDepartment,
						m_data.get(position).m_imsNews.m_szProvince, m_data.get(position).m_imsNews.m_szCity);
				holder.m_textType.setText(szType);
			}
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_imsNews.m_ulDate));
			
			String szPic = m_data.get(position).m_imsNews.m_szPic.trim();
			// The placeholder is set before the image is loaded so a recycled row never shows the
			// previous item's picture.
			holder.m_imageDetail.setImageResource(R.drawable.image_load);
			if (!"".equals(szPic)) {
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				
				String szSrcPic = "http://images.example/Proxy.ashx?u=" + szPic;
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				if (!TextUtils.isEmpty(szSrcPic)) {
					// If loadImage returns a bitmap it is shown at once; on null the placeholder
					// stays in place.
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);					
					if (bitmap != null) {
						holder.m_imageDetail.setImageBitmap(bitmap);
					}
				}
			} else {
				// Rows whose picture path is blank after trimming hide the image view entirely.
				holder.m_imageDetail.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views on its tag so recycled rows skip repeated findViewById lookups.
	 */
	private final class ViewHolder {
		public TextView m_textName;
		public TextView m_textType;
		public TextView m_textTime;
		public CheckBox m_cbDelete;
		public ImageView m_imageDetail;
	}
	
}
