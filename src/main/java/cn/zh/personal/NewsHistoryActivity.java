/*
 * Shows the local user's news browsing history from DBMgr in a ListView, loading it in pages as
 * the user scrolls to the footer. Tapping a row opens NewsHistoryViewActivity. A long press, or
 * the bottom popup, deletes entries. m_data is the one list that the adapter, the listeners and
 * the delete actions all read and change. Whether m_popupWindow is showing decides whether rows
 * draw delete checkboxes, so the popup must be shown or dismissed before the adapter is refreshed.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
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
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.DBMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNewsMark;
import cn.zh.view.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewsHistoryActivity extends BaseActivity {
	private Button m_btnBack;        
	private Button m_btnMore;
	private TextView m_textTitle;
	private View m_viewMore;
	private MyAdapter m_adapter;
	private List<ImsNewsMark> m_data = new ArrayList<ImsNewsMark>();	
	private View m_viewHeader;
	/**
	 * Offset handed to the next GetNewsHistoryList call; each load raises it by m_rowcount, and
	 * each local deletion lowers it by one because that row is also gone from the database.
	 */
	private int m_startrow = 0;
	/**
	 * Page size, so each scroll-to-bottom asks for up to 9 more rows.
	 */
	private int m_rowcount = 9;	
	/**
	 * Doubles as the edit-mode flag: the adapter shows checkboxes only while this popup is
	 * showing.
	 */
	private PopupWindow m_popupWindow;
	
	private ListView m_listNews;

	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_history);
		m_listNews = (ListView) findViewById(R.id.list_news);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnMore = (Button) findViewById(R.id.button_more); 
		m_viewHeader = getLayoutInflater().inflate(R.layout.activity_header_add, null);
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_btnBack = (Button) findViewById(R.id.button_back);
		// The header sits at list position 0 and cannot be selected, so every listener maps a list
		// position to m_data with position - 1.
		m_listNews.addHeaderView(m_viewHeader, null, false);
		
		m_adapter = new MyAdapter(this);
		// The footer is added before setAdapter; it is the row whose appearance at the bottom
		// triggers the next page.
		m_listNews.addFooterView(m_viewMore);
		m_listNews.setAdapter(m_adapter);
		
		m_textTitle.setText("历史记录");
		m_btnMore.setVisibility(View.VISIBLE);
		
		FetchHistoryList();
		
		//新闻点击事件
		m_listNews.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{ 
				// With the header taking position 0, items occupy positions 1..size. For example,
				// with 3 items the footer is at position 4, and 4 > 3 returns here.
				if (position > m_data.size()) return;
				ImsNewsMark imsNewsMark = m_data.get(position - 1);
				
				Intent intent = new Intent(NewsHistoryActivity.this, NewsHistoryViewActivity.class);
				intent.putExtra("newsid", imsNewsMark.m_imsNews.m_ulNewsID);
				intent.putExtra("typemark", "history");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		//长按删除
		m_listNews.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Returning false for the footer leaves its long press unhandled, so no dialog
				// opens.
				if (position > m_data.size()) return false;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(NewsHistoryActivity.this);
				builder.setTitle("删除历史");
				builder.setMessage("删除该条浏览历史？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The database row is deleted first, using the item before it is removed
						// from m_data, because its news ID is read from that item.
						DBMgr.DelImsNews(((MyApplication)getApplication()).GetLocalUserID(),m_data.get(position - 1).m_imsNews.m_ulNewsID);
						m_data.remove(position- 1);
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
		
		m_listNews.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					// getCount includes the header and footer. With 9 items the count is 11, so
					// the last position, 10, is the footer; reaching it while idle loads the next
					// page.
					if(view.getLastVisiblePosition() == view.getCount()-1){
						m_viewMore.setVisibility(View.VISIBLE);
						FetchHistoryList();
					}else{
						m_viewMore.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
			}
		});		
		//返回按钮
		m_btnBack.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View v) 
			{ 
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		//编辑
		m_btnMore.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View v) 
			{ 
				// The popup is shown first so the following refresh sees isShowing() as true and
				// rebinds every row with its checkbox visible.
				InitPopWindow();
				m_adapter.notifyDataSetChanged();
			}
		});
	}
	
	//点击返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so it finishes with the same slide-out animation as the
		// back button.
		boolean bRet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}else
			bRet = super.onKeyDown(keyCode, event);

		return bRet;
	}	

	@Override
	protected void onDestroy() {
		// The popup belongs to this activity's window, so it is dismissed before the activity goes
		// away.
		if (m_popupWindow != null && m_popupWindow.isShowing()) {
			m_popupWindow.dismiss();
		}
		super.onDestroy();
	}

	//获取历史记录
	private void FetchHistoryList(){
		// Rows are appended, not replaced, and the offset then advances by the full page size even
		// if fewer rows came back.
		m_data.addAll(DBMgr.GetNewsHistoryList(((MyApplication)getApplication()).GetLocalUserID(), m_startrow, m_rowcount));	

		m_startrow += m_rowcount;
		m_adapter.notifyDataSetChanged();

		// The footer is hidden again once a page has loaded; the scroll listener shows it only
		// while the bottom is reached.
		m_viewMore.setVisibility(View.INVISIBLE);
	}		
	
	private void InitPopWindow() {
		View popView = LayoutInflater.from(this).inflate(
				R.layout.activity_news_list_del,null);
		
		TextView m_btnCancle = (TextView) popView.findViewById(R.id.button_cancle);
		TextView m_btnDelete = (TextView) popView.findViewById(R.id.button_delete);
		TextView m_btnAllDelete = (TextView) popView.findViewById(R.id.button_all_delete);

		// 清空历史记录
		m_btnAllDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(m_data.size() == 0){
					Toast toast = Toast.makeText(NewsHistoryActivity.this, "没有要删除的历史记录", Toast.LENGTH_LONG);
					toast.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsHistoryActivity.this);
					builder.setTitle("清空历史记录");
					builder.setMessage("清空所有历史记录？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							DBMgr.ClearImsNews(((MyApplication)getApplication()).GetLocalUserID());
							m_popupWindow.dismiss();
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
		//删除所选历史记录
		m_btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Selected rows are counted first so that an empty selection only shows a toast
				// instead of a confirmation dialog.
				int nNumber = 0;
				for (int i = 0; i < m_data.size(); i++)
				{
					if(m_data.get(i).m_bSelected==true){
						nNumber ++ ;
					}
				}
				
				if(nNumber==0){
					Toast toast = Toast.makeText(NewsHistoryActivity.this, "至少选择一条历史记录进行删除", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsHistoryActivity.this);
					builder.setTitle("删除历史记录");
					builder.setMessage("删除所选历史记录？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Database deletes run in a separate pass before any list removal, so
							// the indices stay valid while IDs are read.
							for (int i = 0; i < m_data.size(); i++)
							{
								if(m_data.get(i).m_bSelected==true){
									DBMgr.DelImsNews(((MyApplication)getApplication()).GetLocalUserID(), m_data.get(i).m_imsNews.m_ulNewsID);
								}
							}
							
							for (int i = 0; i < m_data.size(); i++)
							{
								if(m_data.get(i).m_bSelected==true){
									// After remove(i), the next item shifts into slot i, so i--
									// makes the loop check that slot again. For example, with
									// items 2 and 3 selected, removing 2 moves the old 3 into slot
									// 2, which is then checked and removed.
									m_data.remove(i);
									m_startrow--;
									i--;	
								}
							}
							
							m_adapter.notifyDataSetChanged();
							m_popupWindow.dismiss();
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
			public void onClick(View v) {
				m_popupWindow.dismiss();
				// Dismissing first means the refresh finds the popup closed, so rows hide their
				// checkboxes and clear their selection.
				m_adapter.notifyDataSetChanged();
			}
		});

		// A previous popup is dismissed before its reference is replaced; otherwise a second tap
		// would leave an unreachable window on screen.
		if (m_popupWindow != null && m_popupWindow.isShowing()) {
			m_popupWindow.dismiss();
		}
		m_popupWindow = new PopupWindow(popView,  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup gets a transparent background drawable, so only the inflated layout is
		// visible.
		m_popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		m_popupWindow.setAnimationStyle(R.style.AnimBottom);
		// The back button is only the anchor whose window hosts the popup; the gravity places it
		// centred at the bottom of the screen.
		m_popupWindow.showAtLocation((View) findViewById(R.id.button_back),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
		m_popupWindow.update();
	}
	
	
	/*** 适配器 **/
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * One loader is shared by all rows this adapter binds.
		 */
		private AsyncImageLoader imageLoader;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

			imageLoader = new AsyncImageLoader(context);
		}

		@Override
		public int getCount() {
			return m_data.size();
		}

		/**
		 * Listeners read m_data directly by position, so the item and ID lookups are not used by
		 * this class.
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

			ViewHolder holder = null;
			// The listener is replaced on every bind, before setChecked runs, so a recycled
			// checkbox always writes to the item at this bind's position and not to the item it
			// showed before.
			final int index = position;
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.index_news_list, null);
				holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
				holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_cbDelete = (CheckBox)convertView.findViewById(R.id.cb_delete);
				holder.m_imageDetail = (ImageView) convertView.findViewById(R.id.image_detail);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			//记录该条的选中状态
			holder.m_cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
                  
                public void onCheckedChanged(CompoundButton buttonView,  
                        boolean isChecked) {  
                    if (isChecked) {  
                        m_data.get(index).m_bSelected = true;  
                    }else{
                    	m_data.get(index).m_bSelected = false; 
                    	}  
                }  
            });  
			
			// Outside edit mode, setChecked(false) fires the listener just set above and clears
			// this item's m_bSelected, so selections are wiped as rows rebind after the popup
			// closes.
			if(m_popupWindow == null || (!m_popupWindow.isShowing())){
				holder.m_cbDelete.setChecked(false);
				holder.m_cbDelete.setVisibility(View.INVISIBLE);
			}else{
				holder.m_cbDelete.setVisibility(View.VISIBLE);
				// In edit mode, the checkbox is restored from the item's stored selection so that
				// scrolling does not lose checks.
				holder.m_cbDelete.setChecked(m_data.get(position).m_bSelected);
			}
					
			holder.m_textName.setText(m_data.get(position).m_imsNews.m_szTitle);
			
			// When the type equals "中央", only the department is shown; any other type shows
			// department, province and city, separated by spaces.
			if(m_data.get(position).m_imsNews.m_szType.equals("中央")){
				holder.m_textType.setText(m_data.get(position).m_imsNews.m_szDepartment);
			}else{
				String szType = String.format("%s %s %s",
					m_data.get(position).m_imsNews.m_szDepartment,
					m_data.get(position).m_imsNews.m_szProvince,
					m_data.get(position).m_imsNews.m_szCity);
				holder.m_textType.setText(szType);
			}
			
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_imsNews.m_ulDate));

			// The picture field is trimmed, so a value of only spaces counts as no picture and the
			// image view is removed from the layout.
			String szPic = m_data.get(position).m_imsNews.m_szPic.trim();

			// The placeholder is reset first so a recycled row never keeps the bitmap of the item
			// it showed before.
			holder.m_imageDetail.setImageResource(R.drawable.image_load);
			if (!"".equals(szPic)) {

				holder.m_imageDetail.setVisibility(View.VISIBLE);
				String szSrcPic = "http://web.example/Proxy.ashx?u="+szPic;
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);

				if (!TextUtils.isEmpty(szSrcPic)) {
					// A non-null bitmap is shown at once; a null result leaves the placeholder in
					// place.
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
					if (bitmap != null) {
						holder.m_imageDetail.setImageBitmap(bitmap);
					}
				}

			} else {
				holder.m_imageDetail.setVisibility(View.GONE);
			}

			return convertView;

		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {

		public TextView m_textName;
		public TextView m_textType;
		public TextView m_textTime;
		public CheckBox m_cbDelete;
		public ImageView m_imageDetail;
	}
}
