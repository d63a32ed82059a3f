/*
 * Shows the signed-in user's favourite news as a paged list and lets the user open, delete one,
 * delete selected or delete all favourites. Each page is requested with the session id and the
 * current row offset through the application's shared Volley queue. The activity registers itself
 * with the application's response handler, and each returned element is parsed into a command
 * packet that adds one row to m_data. The adapter, the click handlers, the delete actions and the
 * response handler all read and change m_data and m_startrow. The popup's visibility decides
 * whether rows show their selection checkboxes, so the list is refreshed whenever it opens or
 * closes.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNewsMark;
import cn.zh.view.AsyncImageLoader;
import cn.zh.view.ProgressWheel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NewsFavoriteActivity extends BaseActivity implements IHttpRequest {
	
	/**
	 * Draws m_data, and the list adds a header above it and a loading footer below it.
	 */
	private MyAdapter m_adapter;
	private ListView m_listNews;
	/**
	 * Favourites in display order, one per parsed response packet. List position p maps to index p
	 * - 1 because of the header row.
	 */
	private List<ImsNewsMark> m_data = new ArrayList<ImsNewsMark>();
	private View m_viewHeader;
	private View m_viewMore;
	private TextView m_editTitle;
	private Button m_btnBack;
	private Button m_btnMore;
	private ProgressWheel m_progressWheel;
	private ImageView m_imageLogo;
	
	private RequestQueue m_queue;
	/**
	 * Offset of the next page to ask for. It moves forward by m_rowcount when a request is sent
	 * and back by one for each local delete, so rows already loaded are not skipped or fetched
	 * twice.
	 */
	private int m_startrow = 0;
	/**
	 * Page size: with 9, the requests ask for offsets 0, 9, 18 and so on.
	 */
	private int m_rowcount = 9;
	
	/**
	 * Popup for batch deletes. While it is showing, every row draws its checkbox, and getView
	 * checks this on every call.
	 */
	private PopupWindow m_popupWindow;
	
	/**
	 * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
	 */
	public final class ViewHolder{
		public TextView m_textName;
		public TextView m_textType;
		public TextView m_textTime;
		public CheckBox m_cbDelete;
		public ImageView m_imageDetail;
	}
	
	public class MyAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private ViewHolder holder = null;
		private AsyncImageLoader imageLoader;
	
		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			imageLoader = new AsyncImageLoader(context);
		}
		
		@Override
		public int getCount() {
			return m_data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final copy of position so the checkbox listener below can capture it.
			final int index = position;

			holder = null;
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
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A new listener is set before setChecked is called below, and the order matters. On a
			// recycled row, the old listener would otherwise write the new checked state into the
			// item the row showed before.
			holder.m_cbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						m_data.get(index).m_bSelected = true;
					}
					else{
						m_data.get(index).m_bSelected = false;
					}
				}
				
			});
			
			// The checkbox shows only while the delete popup is open. With the popup closed,
			// setChecked(false) also clears the item's m_bSelected through the listener above if
			// it was set, so a later batch delete starts clean.
			if ((m_popupWindow != null) && (m_popupWindow.isShowing())){
				holder.m_cbDelete.setVisibility(View.VISIBLE);
				holder.m_cbDelete.setChecked(m_data.get(position).m_bSelected);
			}
			else{
				holder.m_cbDelete.setChecked(false);
				holder.m_cbDelete.setVisibility(View.INVISIBLE);
			}
			
			holder.m_textName.setText(m_data.get(position).m_imsNews.m_szTitle);
			// When the type equals the fixed literal, only the department is shown. Otherwise the
			// row shows department, province and city joined by single spaces.
			if(m_data.get(position).m_imsNews.m_szType.equals("中央"))
				holder.m_textType.setText(m_data.get(position).m_imsNews.m_szDepartment);
			else{
				String szType = String.format("%s %s %s", m_data.get(position).m_imsNews.m_szDepartment, m_data.get(position).m_imsNews.m_szProvince, m_data.get(position).m_imsNews.m_szCity);
				holder.m_textType.setText(szType);
			}
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_imsNews.m_ulDate));
			// An empty or all-blank picture field hides the image view. Otherwise the picture is
			// requested through a proxy URL, and the placeholder stays until the loader supplies a
			// bitmap.
			String szPic = m_data.get(position).m_imsNews.m_szPic.trim();
			holder.m_imageDetail.setImageResource(R.drawable.image_load);
			if(!("".equals(szPic))){
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				String szSrcPic = "http://web.newsproxy.example/Proxy.ashx?u="+szPic;
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				if(!TextUtils.isEmpty(szSrcPic)){
					// When the loader already has the bitmap it comes back here and is shown at
					// once. A null result leaves the placeholder in place.
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
					if (bitmap != null) {
						holder.m_imageDetail.setImageBitmap(bitmap);
					}
				}
			}
			else{
				holder.m_imageDetail.setVisibility(View.GONE);
			}

			return convertView;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_favorite);
		
		m_listNews = (ListView)findViewById(R.id.list_news);
		m_editTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_btnMore = (Button)findViewById(R.id.button_more);
		
		m_viewHeader = getLayoutInflater().inflate(R.layout.activity_header_add, null);
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		// Passing false makes the header unselectable, so clicks start at position 1. This is why
		// the handlers below subtract one.
		m_listNews.addHeaderView(m_viewHeader, null, false);
		m_adapter = new MyAdapter(NewsFavoriteActivity.this);
		m_listNews.addFooterView(m_viewMore);
		m_listNews.setAdapter(m_adapter);
		
		m_editTitle.setText("收藏");
		m_btnMore.setVisibility(View.VISIBLE);
		
		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
        m_imageLogo = (ImageView) findViewById(R.id.image_logo);
        m_progressWheel.resetCount();
		m_progressWheel.spin();
		
		MyApplication pMyApplication = ((MyApplication)getApplication());
		m_queue = pMyApplication.getmRequestQueue();
		// Registers this activity as a packet listener. It is removed again in onDestroy, so it
		// must not outlive the activity.
		pMyApplication.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_listNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the footer row has no data behind it
				if (position - 1 >= m_data.size()) {
					return;
				}
				// Example: the first favourite is at list position 1 and is read from
				// m_data.get(0).
				ImsNewsMark pImsNewsMark = m_data.get(position - 1);
				Intent intent = new Intent(NewsFavoriteActivity.this, NewsHistoryViewActivity.class);
				intent.putExtra("newsid", pImsNewsMark.m_imsNews.m_ulNewsID);
				intent.putExtra("typemark", "favorite");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			
		});
		
		m_listNews.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// the footer row has no data behind it
				if (position - 1 >= m_data.size()) {
					return false;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(NewsFavoriteActivity.this);
				builder.setTitle("删除收藏");
				builder.setMessage("删除该收藏？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyApplication pMyApplication = (MyApplication)getApplication();
						// The server delete is sent before the local row goes away, because the id
						// is read from m_data.
						pMyApplication.m_IMCImpl.DelFavoriteNews(m_data.get(position-1).m_imsNews.m_ulNewsID);
						
						m_data.remove(position-1);
						// keep the paging offset in step with the removed row
	        			m_startrow = m_startrow - 1;
	        			m_adapter.notifyDataSetChanged();
					}
				});
				
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
				return true;
			}
			
		});
		
		m_listNews.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading starts only once scrolling stops with the footer as the last visible
				// row. Every such stop sends a new page request.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					if(view.getLastVisiblePosition() == (view.getCount()-1)){
						m_viewMore.setVisibility(View.VISIBLE);
						FetchFavoriteList();
					}
					else{
						m_viewMore.setVisibility(View.INVISIBLE);
					}
				}
			}
			
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			
		});
		
		m_btnMore.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Shows the batch-delete popup first, then refreshes the list so getView sees
				// isShowing() as true and reveals the checkboxes.
				InitPopWindow();
				m_adapter.notifyDataSetChanged();
			}
			
		});
		
		// Loads the first page at offset 0 as soon as the activity is built.
		FetchFavoriteList();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean bRet = false;
    	// Back is consumed here so leaving the screen plays the same slide animation as the back
    	// button.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		bRet = true;
    		finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    	}
    	else{
    		bRet = super.onKeyDown(keyCode, event);
    	}
    	return bRet;
    }
	
	@Override
	protected void onDestroy() {
		// Cancels every request tagged in FetchFavoriteList, so a late Volley response is not
		// delivered after the views are gone.
		m_queue.cancelAll("newsfavorite");
		if (m_popupWindow != null && m_popupWindow.isShowing()) {
			m_popupWindow.dismiss();
		}
		MyApplication pMyApplication = (MyApplication)getApplication();
		pMyApplication.m_responseSuccess.RemovePacketNotifyListener(this);
		
		super.onDestroy();
	}
	
	/**
	 * Only the XNS_IM / FETCH_FAVORITE pair is acted on. Any other namespace or command is
	 * ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket){
	    String szXNS = InCmdPacket.GetXns();
	    String szCmd = InCmdPacket.GetCmd();

	    if (szXNS.equals("XNS_IM")) {
	        if (szCmd.equals("FETCH_FAVORITE")) {
	            OnFetchNewsList(InCmdPacket);
	        } 
	    }
	}
	
	/**
	 * Handles one favourite per packet. The first packet of the first response swaps the spinner
	 * and logo for the list.
	 */
	private void OnFetchNewsList(CmdPacket InCmdPacket) {
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		m_listNews.setVisibility(View.VISIBLE);
		// A "ret" value of "empty" means the server has no more rows, so only the footer is hidden
		// and m_data stays as it is.
		if (InCmdPacket.GetAttrib("ret").equals("empty")){
			m_viewMore.setVisibility(View.GONE);
		}
		else{
			MyApplication pMyApplication = (MyApplication)getApplication();
			ImsNewsMark pImsNewsMark = new ImsNewsMark();
			// Copies the packet's fields into the new mark's news object before the mark is added
			// and drawn.
			pMyApplication.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, pImsNewsMark.m_imsNews);
			m_data.add(pImsNewsMark);
			m_adapter.notifyDataSetChanged();
			m_viewMore.setVisibility(View.GONE);
		}
	}
	
	private void FetchFavoriteList(){
		MyApplication pMyApplication = (MyApplication)getApplication();
	    String szSSID = pMyApplication.m_szSessionId;
	    // The current offset is read before it moves forward, so the first call asks for rows 0 to
	    // 8 and leaves m_startrow at 9.
	    JsonArrayRequest jsonArrayRequest = pMyApplication.m_responseSuccess.GetFavoriteNewsList(m_startrow, m_rowcount, szSSID);
	    m_startrow += m_rowcount;
	    // The tag ties the request to the cancelAll call in onDestroy.
	    jsonArrayRequest.setTag("newsfavorite");
	    m_queue.add(jsonArrayRequest);
	    // A visible footer marks a page request in progress. OnHttpRequestError checks it to
	    // decide whether to step the offset back.
	    m_viewMore.setVisibility(View.VISIBLE);
	}

	private void InitPopWindow(){
		// A popup that is already open is dismissed before a new one replaces m_popupWindow.
		if (m_popupWindow != null && m_popupWindow.isShowing()) {
			m_popupWindow.dismiss();
		}
		View popView = LayoutInflater.from(NewsFavoriteActivity.this).inflate(R.layout.activity_news_list_del, null);
 		
		TextView m_btnCancle = (TextView) popView.findViewById(R.id.button_cancle);
		TextView m_btnDelete = (TextView) popView.findViewById(R.id.button_delete);
		TextView m_btnAllDelete = (TextView) popView.findViewById(R.id.button_all_delete);
		
		m_btnAllDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(m_data.size() == 0){
					Toast.makeText(NewsFavoriteActivity.this, "没有要删除的收藏信息", Toast.LENGTH_LONG).show();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsFavoriteActivity.this);
					builder.setTitle("删除收藏");
					builder.setMessage("删除全部收藏？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApplication pMyApplication = (MyApplication)getApplication();
		        			pMyApplication.m_IMCImpl.OnDelAllFavorite();
		        			
		        			// Clears only the local list; m_startrow keeps its current value.
		        			m_data.clear();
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
		
		m_btnDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Counts the selected rows first so an empty selection shows a toast instead of a
				// confirmation dialog.
				int nNumber = 0;
				for(int i = 0; i < m_data.size(); i++){
					if(m_data.get(i).m_bSelected){
						nNumber++;
					}
				}
				if(nNumber == 0){
					Toast toast = Toast.makeText(NewsFavoriteActivity.this, "至少选择一条收藏记录进行删除", Toast.LENGTH_SHORT);
			    	toast.show();
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsFavoriteActivity.this);
					builder.setTitle("删除收藏");
					builder.setMessage("删除所选收藏？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApplication pMyApplication = (MyApplication)getApplication();
		        			// All server deletes are sent in a first pass over the unchanged list.
		        			// Rows are removed only in the second pass.
		        			for(int i = 0; i < m_data.size(); i++){
								if(m_data.get(i).m_bSelected){
									pMyApplication.m_IMCImpl.DelFavoriteNews(m_data.get(i).m_imsNews.m_ulNewsID);
								}
							}
		        			for(int i = 0; i < m_data.size(); i++){
								if(m_data.get(i).m_bSelected){
									m_data.remove(i);
		        					m_startrow = m_startrow - 1;
									// Stepping back keeps i on the element that just moved into
									// the removed slot. Example: with indices 1 and 2 selected,
									// removing 1 shifts the old 2 to index 1, and i-- makes the
									// loop check it.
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
		
		m_btnCancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The list is refreshed and the popup dismissed, so rows hide their checkboxes on
				// the next draw.
				m_adapter.notifyDataSetChanged();
				m_popupWindow.dismiss();
			}
			
		});
		
		m_popupWindow = new PopupWindow(popView,  
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);  
        // Gives the popup a transparent background.
        m_popupWindow.setBackgroundDrawable(new ColorDrawable(0)); 
        m_popupWindow.setAnimationStyle(R.style.AnimBottom);  
        // The back button is only used to reach the activity's window. The popup is placed at the
        // bottom centre of the screen.
        m_popupWindow.showAtLocation((View) findViewById(R.id.button_back),  
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        m_popupWindow.update();
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is a command string that is parsed into its own packet, so one
		// response can add several rows.
		for (int i = 0; i < jsonArray.length(); i++){
            try{
            	String szCmd = jsonArray.getString(i);
                CmdPacket InCmdPacket = new CmdPacket();
                InCmdPacket.SetString(szCmd);
                OnC2SReceivedPacket(InCmdPacket);
            } catch(Exception e){
            	
            }
        }
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		// On failure the spinner and footer are hidden, and the list is left as it was. When a
		// page was loading (footer shown), the offset is stepped back so it is asked for again.
		if (m_viewMore.getVisibility() == View.VISIBLE)
			m_startrow -= m_rowcount;
		// These steps run on every error, including a first load that fails before any row has
		// arrived.
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		m_viewMore.setVisibility(View.GONE);
	}
	
}
