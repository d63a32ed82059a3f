/*
 * Shows a pull-to-refresh list of news items, fetched in pages of eight through the app's shared
 * Volley queue. Each HTTP success delivers a JSON array of strings to OnHttpRequestSuccess. Each
 * string is parsed into a CmdPacket and passed to OnC2SReceivedPacket, which turns each
 * FETCH_NEWS_LIST packet into one ImsNews appended to m_dataFocus. The inner adapter renders
 * m_dataFocus directly, so that list is the state shared by loading, refreshing and row binding.
 * The fragment registers as the response listener in onCreateView and must unregister in
 * onDestroyView.
 */
package cn.zh.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.main.Login;
import cn.zh.view.AsyncImageLoader;
import cn.zh.view.ProgressWheel;
import cn.zh.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class NewsFocusFragment extends Fragment
	implements ReFlashListView.IReflashListener, IHttpRequest {
	
	/**
	 * Offset of the next page to request. FetchNewsList advances it by m_nRowCount, so successive
	 * requests start at 0, 8, 16 and so on.
	 */
	private int         m_nStartRow=0;
	private int	     	m_nRowCount=8;
	/**
	 * Formatted time of the last refresh, shown in the list header through ReflashTime.
	 */
	private String 		m_szTime;
	/**
	 * These four filters are sent unchanged with every list request and every detail screen
	 * launch; nothing in this class sets them beyond their empty initial values.
	 */
	private String 		m_szPlace="";
	private String 		m_szDepartment="";
	private String 		m_szProvince="";
	private String 		m_szCity="";
	
	private RequestQueue m_queue;
	private ReFlashListView m_List;
	private List<ImsNews> m_dataFocus;
	private MyAdapter m_adapter;
	private MyApplication m_application;
	
	private LinearLayout 	m_layoutTopBar;
	private TextView 		m_textLoad;
	private ImageView 		m_imageLogo;
	private ProgressWheel 	m_progressWheel;
	/**
	 * Set once the first response or error arrives, so that a recreated view hides the loading
	 * spinner instead of starting it again.
	 */
	private boolean 		m_bRunning = false;
	
	/**
	 * Tracked by onResume and onPause; favourite result toasts are shown only while this is true.
	 */
	private boolean m_bShow = true;
	/**
	 * Marks an add-favourite request as pending, so that the next error callback is read as its
	 * result rather than as a list failure.
	 */
	private boolean m_bFavorite = false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // The application object supplies the request queue, the response dispatcher, the session
	    // id and the login state used throughout.
	    m_application  = (MyApplication) getActivity().getApplication();
	    if ( m_dataFocus == null ) {
	    	m_dataFocus = new ArrayList<ImsNews>();
	    }

	    m_adapter = new MyAdapter(getActivity());
	    // The pattern carries fixed leading text, so the header shows the whole string without
	    // further formatting.
	    SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");  
	    Date time = new Date(System.currentTimeMillis());  
	    m_szTime = format.format(time);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
				Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_news_list, container, false);	
		m_List = (ReFlashListView) view.findViewById(R.id.list_news);
		m_layoutTopBar = (LinearLayout) view.findViewById(R.id.layout_top_bar);
		m_layoutTopBar.setVisibility(View.GONE);
		m_progressWheel = (ProgressWheel) view.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView) view.findViewById(R.id.text_load);
		m_imageLogo = (ImageView) view.findViewById(R.id.image_logo);
		// On the first creation the wheel spins until OnFetchNewsList or OnHttpRequestError hides
		// it.
		if ( m_bRunning == false )
		{
			m_progressWheel.resetCount();
			m_progressWheel.spin();
		}
		else
		{
			m_progressWheel.setVisibility(View.GONE);
			m_textLoad.setVisibility(View.GONE);
			m_imageLogo.setVisibility(View.GONE);
		}
		m_queue = m_application.getmRequestQueue();

		// Without this registration, list and favourite responses never reach this fragment's
		// IHttpRequest callbacks.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_List.ReflashTime(m_szTime);
		m_List.SetInterface(this);
		m_List.setAdapter(m_adapter);
	
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) // list positions are one ahead of the data index
			{
				ImsNews imsNews = m_dataFocus.get(position - 1);
				// The detail screen receives the item id, the same filters used for the list, and
				// a flag marking it as a top-news item.
				Intent intent = new Intent(getActivity(), NewsViewActivity.class);
				intent.putExtra("newsid", imsNews.m_ulNewsID);
				intent.putExtra("type", "");
				intent.putExtra("place", m_szPlace);
				intent.putExtra("department", m_szDepartment);
				intent.putExtra("province", m_szProvince);
				intent.putExtra("city", m_szCity);
				intent.putExtra("topnews", "y");
				
				startActivity(intent);
				// The slide animation is applied through the parent activity that embeds this one.
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});	
	    return view;
	}

	public void onResume()
	{
		super.onResume();

		m_bShow = true;
	}
	
	public void onPause()
	{
		super.onPause();
		
		m_bShow = false;
	}

    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // The first load happens only when the page becomes visible with an empty list, so showing
        // an already loaded page again does not refetch it.
        if (isVisibleToUser && (m_dataFocus == null || m_dataFocus.size() == 0)) {
        	// Posting through the handler runs the load on the main thread after this call
        	// returns.
        	m_Handler.obtainMessage(0).sendToTarget();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Message 0 starts over at the first page of eight rows and rebinds the adapter. It does not
     * clear existing items; it is only sent when the list is empty.
     */
    Handler m_Handler=new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				m_nStartRow = 0;
				m_nRowCount = 8;
				
				if ( m_dataFocus == null ) {
					m_dataFocus = new ArrayList<ImsNews>();
				}	
				// Cancelling in-flight list requests first keeps an older page from being appended
				// after the new first page.
				m_queue.cancelAll("news");
				FetchNewsList();

				m_List.setAdapter(m_adapter);
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onDestroyView()
	{
	    super.onDestroyView();
	    
		// Pending requests are cancelled so that no callback touches the views that are being torn
		// down.
		m_queue.cancelAll("news");
		m_queue.cancelAll("addfavorite");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// Packets in any other namespace or with any other command are ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if ( szXNS.equals("XNS_IM") ) {
			
			if ( szCmd.equals("FETCH_NEWS_LIST") )
				OnFetchNewsList(InCmdPacket);
		}
	}
	
	/**
	 * One packet yields one news item, so a page of eight results causes eight appends and eight
	 * adapter refreshes.
	 */
	private void OnFetchNewsList(CmdPacket InCmdPacket)
	{
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		// A "ret" value of "empty" means no item. The loading indicators are still hidden, so an
		// empty page does not leave the spinner running.
		String szRet = InCmdPacket.GetAttrib("ret");
		
		if ( szRet.equals("empty") == false ) {
			
			ImsNews imsNews = new ImsNews();	
			m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, imsNews);	
			m_application.m_IMCImpl.PopCmdPacketToImsNewsComment(InCmdPacket, imsNews.m_imsNewsComment);

			m_dataFocus.add(imsNews);
			m_adapter.notifyDataSetChanged();	
		}	
	}

    private void RefreshNewsList()
	{
		// After clearing, FetchNewsList requests rows 0 to 7 and leaves the offset at 8 for the
		// next load-more.
		m_nStartRow = 0;
		m_dataFocus.clear();
		m_adapter.notifyDataSetChanged();
		FetchNewsList();
	}

	private void FetchNewsList()
	{
		JsonArrayRequest req = m_application.m_responseSuccess.GetNewsList(
				m_nStartRow, m_nRowCount, "", m_szPlace, 
				m_szDepartment, m_szProvince, m_szCity, "", "", "", "", "Y");
		// The offset advances when the request is queued, not when it answers.
		m_nStartRow+=m_nRowCount;
		// The tag lets the handler and onDestroyView cancel every pending list request at once.
		req.setTag("news");
		m_queue.add(req);	
	}
	
	/**
	 * The add-favourite result arrives as the error message text. A message containing "ok" gives
	 * the success toast, one containing "exist" the already-saved toast, and any other text shows
	 * nothing.
	 */
	private void OnAddFavorite(String szResul)
	{
		if ( m_bShow == false )
			return ;
		
		if ( szResul.contains("ok") )
		{
			Toast t=Toast.makeText(getActivity(), "收藏成功", Toast.LENGTH_SHORT);
			t.show();
		}
		else if ( szResul.contains("exist") )
		{
			Toast t=Toast.makeText(getActivity(), "已经收藏", Toast.LENGTH_SHORT);
			t.show();
		}
	}
	
	public void onReflash() {
		// After a 500 ms delay the list is cleared and refetched and the header timestamp is
		// renewed. ReflashComplete runs as soon as the request is queued, before its data arrives.
		Handler handler=new Handler();
    	handler.postDelayed(new Runnable() {
			
			public void run() {
				RefreshNewsList();
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");  
			    Date time = new Date(System.currentTimeMillis());  
			    m_szTime = format.format(time);
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);
			}
		},500);
	}

	public void onLoadMore() {
		// Load-more queues the next page after a 500 ms delay and ends the footer state at once;
		// the new rows appear as their packets arrive.
		Handler handler=new Handler();
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				FetchNewsList();
				m_List.LoadMoreComplete();
			}
		},500);
	}
	
	private class MyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		/**
		 * The row whose popup was opened last; both popup actions read the news item at this
		 * index.
		 */
		private int m_posNews;
		private ViewHolder holder = null;
		private PopupWindow popupWindow;  
		private AsyncImageLoader imageLoader;
		
		private class ViewHolder {
			public ImageView m_imageDetail;
			public TextView m_textName;
			public TextView m_textContent;
			public TextView m_textReleastTime;
			public ImageView m_imageInterpretation;	
			public RelativeLayout m_imageAdd;
		}

		public MyAdapter(Context context) {
			inflater = (LayoutInflater) ((getActivity())
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			imageLoader = new AsyncImageLoader(context);
		}

		/**
		 * The row count is the data size, while getItem and getItemId return placeholders; click
		 * handlers read m_dataFocus by position themselves.
		 */
		public int getCount() {
			return m_dataFocus.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {	
			final ImsNews imsNews = m_dataFocus.get(position);
			holder = null;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_top_news_item, null);
				holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
				holder.m_textReleastTime = (TextView) convertView.findViewById(R.id.text_release_time);
				holder.m_textContent = (TextView) convertView.findViewById(R.id.text_content);
				holder.m_imageAdd = (RelativeLayout) convertView.findViewById(R.id.linear_add_comment);
				holder.m_imageDetail = (ImageView) convertView.findViewById(R.id.image_detail);
				holder.m_imageInterpretation = (ImageView) convertView.findViewById(R.id.image_interpretation);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
				// Only recycled views get the slide-in, and only for the row just below the last
				// visible one, which happens when scrolling down. Rows without a comment need more
				// than two visible rows to animate, rows with one need more than one. Example:
				// first 3, last 6, position 7 gives a span of 3, so it animates.
				int firstPosition = m_List.getFirstVisiblePosition(); 
				int lastPosition = m_List.getLastVisiblePosition();
	
				if( position == lastPosition + 1 ) {
					
					if ( imsNews.m_imsNewsComment.m_szComment.equals("") == true ) {
						if ( lastPosition - firstPosition > 2 )
							convertView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top));
					}
					else {
						if ( lastPosition - firstPosition > 1 )
							convertView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top));
					}	
				}
			}
		
			holder.m_textName.setText(imsNews.m_szTitle);
			if ( imsNews.m_szDetail != null && imsNews.m_szDetail.length() != 0 )
				holder.m_imageInterpretation.setVisibility(View.VISIBLE);
			else
				holder.m_imageInterpretation.setVisibility(View.GONE);
	
			// A non-blank picture path replaces the text body with an image fetched through the
			// proxy address. The tag identifies the request for the image view, and the
			// placeholder stays until a bitmap is available.
			String szPic = imsNews.m_szPic.trim();	
			if ( "".equals(szPic) == false ) {
				
				holder.m_textContent.setVisibility(View.GONE);
				holder.m_imageDetail.setVisibility(View.VISIBLE);	
				String szSrcPic = "http://web.newsportal.example/Proxy.ashx?u=" + szPic;
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				
	           if (!TextUtils.isEmpty(szSrcPic)) {
	 
	               // loadImage either returns a bitmap to show at once or returns null, in which
	               // case the placeholder stays in place.
	               Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
	               if (bitmap != null) {
	                   holder.m_imageDetail.setImageBitmap(bitmap);
	               }
	           }
			}
			else {
			
				holder.m_imageDetail.setVisibility(View.GONE);
				holder.m_textContent.setVisibility(View.VISIBLE);
				
				String szContent = imsNews.m_szContent.trim();
				
				// Text split on blank lines drops its first paragraph. Example: "A\n\nB\n\nC"
				// splits into three parts and shows "BC". Text without a blank line is shown
				// whole.
				if (szContent.contains("\n\n") ) {
					
					if ( szContent.equals("\n\n") == false ) {

						// skip the first paragraph and join the remaining ones
						String[] szBuffer = szContent.split("\n\n");		
						String szNews = "";
						
						if ( szBuffer.length >= 2 ) {
							for ( int i = 1; i < szBuffer.length; i++ ) {
								szNews+=szBuffer[i];
							}
						}
						else
						{
							// With only one part there is nothing to drop, so that part is shown.
							szNews = szBuffer[0];
						}
						
						szNews = szNews.replace("\n\n", "");
						holder.m_textContent.setText(szNews.trim());
					}
				}
				else
					holder.m_textContent.setText(szContent);	
			}
		
			
			// Items of this one type show the date with the department; all other items show the
			// date with province, city and district run together.
			if (imsNews.m_szType.equals("中央")) {
				
				String szInfo = String.format("%s %s", CMTool.getNewsFormatedTime(imsNews.m_ulDate),
						imsNews.m_szDepartment);
				holder.m_textReleastTime.setText(szInfo);
			} 
			else 
			{
				String szInfo = String.format("%s %s%s%s", CMTool.getNewsFormatedTime(imsNews.m_ulDate),
						imsNews.m_szProvince, imsNews.m_szCity, imsNews.m_szDistrict);
				holder.m_textReleastTime.setText(szInfo);			
			}
			
	
			// A new listener is set on each bind so that it captures this row's position; the
			// popup itself is rebuilt on every click.
			holder.m_imageAdd.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) 
				{
					initPopWindow();
					m_posNews = position;
					int[] location=new int[2];
					v.getLocationOnScreen(location);
					int x=location[0];
					int y=location[1];
					showPop(v,x,y,position);
				}
				
			});
			
			return convertView;
		}
		
		
		/**
		 * Both popup actions need a logged-in user; otherwise they open the login screen and leave
		 * the popup open.
		 */
		private void initPopWindow() {

			View popView = inflater.inflate(R.layout.listview_pop,null);
			LinearLayout m_layoutFavourite = (LinearLayout)popView.findViewById(R.id.layout_favourite);
			LinearLayout m_layoutComment = (LinearLayout)popView.findViewById(R.id.layout_comment);
		
			m_layoutFavourite.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) 
				{	
					if ( m_application.IsLogin() )
					{
						// The flag is set before queueing so that the result, which reaches
						// OnHttpRequestError, is routed to OnAddFavorite.
						m_bFavorite = true;
						
				   		JsonArrayRequest req = m_application.m_responseSuccess.AddFavorite(
				   				m_application.m_szSessionId, m_dataFocus.get(m_posNews).m_ulNewsID);
				   		req.setTag("addfavorite");
				   		m_queue.add(req);
				   		popupWindow.dismiss();
					}
					else
					{
						Intent intent = new Intent(getActivity(), Login.class);
		    			intent.putExtra("mark", "login");
		    			startActivity(intent);
		    			getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
				
			});
			
			m_layoutComment.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) 
				{
					
					if ( m_application.IsLogin() )
					{
					    Intent intent = new Intent(getActivity(), NewsCommentActivity.class);		
				   		intent.putExtra("web_newsid", m_dataFocus.get(m_posNews).m_ulWebNewsID);
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				   		popupWindow.dismiss();
					}
					else
					{
						Intent intent = new Intent(getActivity(), Login.class);
		    			intent.putExtra("mark", "login");
		    			startActivity(intent);
		    			getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
				
			});
			
			popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// A non-null background lets the popup close when the user touches outside it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setAnimationStyle(R.style.PopMenuAnimation);   
		}
		
		public void showPop(View parent, int x, int y,int postion) {     

			// The popup is placed 20 pixels left of the anchor's screen position; focus and
			// outside touch take effect through the update call that follows.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x-20, y);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();			       	
			
			if(popupWindow.isShowing()){
				
			}
		}
	}

	public void OnHttpRequestSuccess(JSONArray jsonArray) 
	{
		// Each array element is one packet string. An element that fails to read or parse is
		// skipped, and the rest are still processed.
		for ( int i = 0; i < jsonArray.length(); i++ ) 
		{
		
			try {
				String szValue = jsonArray.getString(i);			
				CmdPacket cmd = new CmdPacket();
				cmd.SetString(szValue);
				OnC2SReceivedPacket(cmd);
			}
			catch (Exception e) 
			{
				continue ;
			}	
		}
	}

	public void OnHttpRequestError(String szErrorMsg) 
	{
		// A pending favourite consumes this message as its result and clears the flag, so later
		// errors are not read as favourite results.
		if ( m_bFavorite )
		{
			OnAddFavorite(szErrorMsg);
			m_bFavorite = false;
		}
		// Any error also ends the first-load state, so a failed request does not leave the spinner
		// running.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}
	
}
