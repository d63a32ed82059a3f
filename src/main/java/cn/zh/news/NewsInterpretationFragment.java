/*
 * Shows a pageable, filterable list of policy-interpretation news inside a pull-to-refresh list.
 * Requests come from the application's shared request queue and are tagged so they can be
 * cancelled as a group. Replies come back through OnHttpRequestSuccess as a JSON array of packet
 * strings; each string is parsed and dispatched, and matching news items are appended to
 * m_interpretationList, which MyAdapter renders. The filter picked in NewsSelectDialog is saved
 * through SetMgr as a dash-separated string. The handler restores that string the first time the
 * fragment becomes visible with an empty list.
 */
package cn.zh.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.personal.SetMgr;
import cn.zh.view.AsyncImageLoader;
import cn.zh.view.NewsSelectDialog;
import cn.zh.view.ProgressWheel;
import cn.zh.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class NewsInterpretationFragment extends Fragment implements IHttpRequest,ReFlashListView.IReflashListener{

	private ReFlashListView m_List;
	private MyAdapter m_adapter;
	/**
	 * Backing data for MyAdapter. New pages are appended to it, and it is cleared only by
	 * RefreshNewsList.
	 */
	private List<ImsNews> m_interpretationList;
	/**
	 * Header timestamp shown by the list, formatted as "更新于 yyyy-MM-dd HH:mm:ss". It is set in
	 * onCreate and again after each pull-to-refresh.
	 */
	private String m_szTime;
	private MyApplication m_application;
	private TextView m_textSelect;
	private EditText m_editRegion;
	private ProgressWheel m_progressWheel;
	private ImageView m_imageLogo;
	private TextView m_textLoad;
	
	private RequestQueue m_queue;
	
	//要拉取的网络条件
	private String m_szPlace = "";
	private String m_szDepartment = "";
	private String m_szProvince = "";
	private String m_szCity = "";
	private String m_szDistrict = "";
	private String m_szType = "";
	
	/**
	 * Paging cursor. FetchTypeNewsList sends the current value and then advances it by
	 * m_nRowCount, so successive requests start at 0, 8, 16 and so on.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	/**
	 * Becomes true once the first reply or error has arrived. A view recreated after that hides
	 * the loading wheel, text and logo instead of spinning again.
	 */
	private boolean m_bRunning = false;
	
	Handler m_Handler = new Handler(){
		
		// Message 0 performs the initial load: it resets paging, restores the saved filter, drops
		// pending tagged requests and fetches the first page.
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			
			case 0:
				m_nStartRow = 0;
				m_nRowCount = 8;
				
				if(m_interpretationList == null){
				
					m_interpretationList = new ArrayList<ImsNews>();
				}

				String szDeclare = SetMgr.GetString("interpretation","");
				
				// The saved value has the form "place -dept -province -city -district -type ".
				// Splitting on "-" and trimming yields six fields. The trailing space keeps the
				// last field non-empty, so split does not drop it when the type is blank.
				if(szDeclare != null && !szDeclare.equals("")){

					String[] split = szDeclare.split("-");
					
					m_szPlace = split[0].trim();
					m_szDepartment = split[1].trim();
					m_szProvince = split[2].trim();
					m_szCity = split[3].trim();
					m_szDistrict = split[4].trim();
					m_szType = split[5].trim();
					
					//内容拼接
					String szType = m_szType.equals("") ? "" : "-" + m_szType;
					// Blank parts are omitted and the rest are joined with "-". For example, place
					// "A", province "B" and type "C" display as "A-B-C".
					String szDepartment = m_szDepartment.equals("") ? "" : "-" + m_szDepartment;
					String szProvince = m_szProvince.equals("") ? "" : "-" + m_szProvince;
					String szCity = m_szCity.equals("") ? "" : "-" + m_szCity;
					String szDistrict = m_szDistrict.equals("") ? "" : "-" + m_szDistrict;
					
					String szText = m_szPlace+ szDepartment + szProvince + szCity + szDistrict + szType;
					
					if(szText != null && !szText.equals("")){
						m_editRegion.setText(szText);
					}else{
						//默认显示全部
						m_editRegion.setText("全部");
					}
				}
				
				//拉取
				m_queue.cancelAll("newsinterpretation");
				// Cancelling first keeps replies from an earlier filter from being appended to the
				// freshly reset list.
				FetchTypeNewsList();
				m_List.setAdapter(m_adapter);
				 
				break;
				
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_application = (MyApplication)getActivity().getApplication();
		
		if (m_interpretationList == null) {

			m_interpretationList = new ArrayList<ImsNews>();
		}

		m_adapter = new MyAdapter(getActivity());

		// 获取当前的时间，并格式化
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		m_szTime = format.format(date);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_news_list, container,
				false);
		m_List = (ReFlashListView) v.findViewById(R.id.list_news);
		m_textSelect = (TextView)v.findViewById(R.id.text_select);
		m_editRegion = (EditText)v.findViewById(R.id.edit_region);
		m_progressWheel = (ProgressWheel)v.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView) v.findViewById(R.id.text_load);
		m_imageLogo = (ImageView)v.findViewById(R.id.image_logo);
		
		// m_bRunning survives view recreation, so the loading indicators only spin until the first
		// response has been seen.
		if(!m_bRunning){
			
			m_progressWheel.resetCount();
			m_progressWheel.spin();
		}else{
			
			m_progressWheel.setVisibility(View.GONE);
			m_textLoad.setVisibility(View.GONE);
			m_imageLogo.setVisibility(View.GONE);
		}
		
		m_queue = m_application.getmRequestQueue();
		// The listener registered here is removed in onDestroyView. Without that removal, replies
		// would keep reaching this fragment's destroyed views.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		// 更新时间
		m_List.ReflashTime(m_szTime);
		m_List.SetInterface(this);
		m_List.setAdapter(m_adapter); 
		
		m_List = (ReFlashListView)v.findViewById(R.id.list_news);
		m_textSelect = (TextView)v.findViewById(R.id.text_select);
		m_editRegion = (EditText)v.findViewById(R.id.edit_region);
		m_progressWheel = (ProgressWheel)v.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView) v.findViewById(R.id.text_load);
		m_imageLogo = (ImageView)v.findViewById(R.id.image_logo);
		
		// item点击事件
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Data rows start at list position 1, so the position is shifted down by one.
				// Position 1 maps to index 0 of m_interpretationList.
				ImsNews imsNews = m_interpretationList.get(position - 1);
				Intent intent = new Intent(getActivity(), NewsInterpretationViewActivity.class);

				intent.putExtra("newsid", imsNews.m_ulNewsID);
				intent.putExtra("type", "政策解读");
				intent.putExtra("place", m_szPlace);
				intent.putExtra("department", m_szDepartment);
				intent.putExtra("province", m_szProvince);
				intent.putExtra("city", m_szCity);
				
				startActivity(intent);
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}

		});
		
		
		m_textSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The anonymous subclass intercepts the dialog's choice, applies it here and then
				// passes dash-prefixed values on to the base SelectType.
				NewsSelectDialog m_dialogSelect = new NewsSelectDialog(getActivity(), R.style.myDialogTheme,m_application){

					@Override
					public void SelectType(String szType,String szDepartment,
							String szPlace, String szProvince, String szCity,
							String szDistrinct) {
						
						m_szType = szType;
						m_szPlace = szPlace;
						m_szDepartment = szDepartment;
						m_szProvince = szProvince;
						m_szCity = szCity;
						m_szDistrict = szDistrinct;
						
						//内容拼接
						String Type = szType.equals("") ? "" : "-" + szType;
						String department = szDepartment.equals("") ? "" : "-" + szDepartment;
						String Province = szProvince.equals("") ? "" : "-" + szProvince;
						String City = szCity.equals("") ? "" : "-" + szCity;
						String District = szDistrinct.equals("") ? "" : "-" + szDistrinct;
						String szText = szPlace + department + Province + City + District + Type;
						
						if(szText != null && !szText.equals("")){
							m_editRegion.setText(szText);			
						}else{
							//默认显示全部
							m_editRegion.setText("全部");
						}
						
						//保存本地变量
						String szDeclare = m_szPlace + " -" + m_szDepartment +
								" -" + m_szProvince + " -" + m_szCity +
								" -" + m_szDistrict + " -" + m_szType + " ";
						
						SetMgr.PutString("interpretation", szDeclare);
						
						//刷新新闻列表
						RefreshNewsList();
						
						super.SelectType(Type, department, szPlace, Province, City, District);
					}
					
				};
				
				m_dialogSelect.show();
				m_dialogSelect.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
				Window m_dialogWindow = m_dialogSelect.getWindow();
				WindowManager.LayoutParams lp = m_dialogWindow.getAttributes();
				
				m_dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP); 
				m_dialogWindow.setAttributes(lp);
				//获取status bar height
			    Rect frame = new Rect();
			    getActivity().getWindow().getDecorView()
			            .getWindowVisibleDisplayFrame(frame);
			    int m_nStatusBarHeight = frame.top;
				
			    //降低dialog高度
				Window dialogWindow = m_dialogSelect.getWindow();
	            WindowManager m = getActivity().getWindowManager();
	            Display d = m.getDefaultDisplay(); 
	            WindowManager.LayoutParams p = dialogWindow.getAttributes();
	            p.width = d.getWidth();
	            // The dialog fills the display width. Its height leaves room for the status bar
	            // plus 48 dp: a 1920-pixel display, a 72-pixel status bar and a 144-pixel value
	            // from dip2px give a height of 1704.
	            int nHeight = d.getHeight() - m_nStatusBarHeight - CMTool.dip2px(getActivity(), 48.0F);
	            p.height = nHeight;  
	            dialogWindow.setAttributes(p);
	            m_dialogSelect.getWindow().setWindowAnimations(R.style.AnimTop);
			}		
		});
		
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		// A load is triggered only when the page becomes visible with no items, so switching back
		// to a populated tab does not refetch.
		if(isVisibleToUser){
			
			if(m_interpretationList == null || m_interpretationList.size() == 0){
				m_Handler.obtainMessage(0).sendToTarget();
			}
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling by the shared tag stops any in-flight page requests once this view is gone.
		m_queue.cancelAll("newsinterpretation");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	//添加收到新闻列表
	private void OnFetchNewsList(CmdPacket InCmdPacket){
		
		// Every reply, including an "empty" one, ends the loading state and hides the indicators.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		String szRet = InCmdPacket.GetAttrib("ret");
		String szType = InCmdPacket.GetAttrib("type");
			
		if(!szRet.equals("empty")){
				
			//确定新闻涉及类型
	    	if(szType.equals("政策解读")){
	    		
	    		ImsNews imsNews = new ImsNews();
				m_application.m_IMCImpl.PopCmdPacketToImsNewsInterpretation(InCmdPacket, imsNews);
				m_interpretationList.add(imsNews);
                
				m_adapter.notifyDataSetChanged();
	    	}	
		}		
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// This filters the dispatched packets so that only FETCH_TYPE_NEWS_LIST replies in the
		// XNS_IM namespace reach OnFetchNewsList.
		if(szXNS.equals("XNS_IM") && szCmd.equals("FETCH_TYPE_NEWS_LIST")){
			OnFetchNewsList(InCmdPacket);
		}
	}

    private void RefreshNewsList(){
		
    	m_nStartRow = 0;
		// The list is cleared and the adapter notified before the fetch so that the old rows
		// disappear at once. FetchTypeNewsList then requests from row 0.
		m_interpretationList.clear ();
		m_adapter.notifyDataSetChanged();
		FetchTypeNewsList();
	}
    
    private void FetchTypeNewsList(){
		
		JsonArrayRequest request = m_application.m_responseSuccess.GetTypeNewsList(m_nStartRow, m_nRowCount, "政策解读", m_szType, 
				m_szPlace, m_szDepartment, m_szProvince, m_szCity, m_szDistrict);
		// The cursor advances when the request is queued, not when the reply arrives, so the next
		// call asks for the following page.
		m_nStartRow += m_nRowCount;
		request.setTag("newsinterpretation");
		m_queue.add(request);
	}
	
	//下拉刷新
	@Override
	public void onReflash() {
		/**
		 * 下拉刷新执行的具体操作
		 */
		Handler handler = new Handler();
		// After a 500 ms delay, the list is reset and refetched, the header time is renewed and
		// the refresh gesture is ended. The gesture ends without waiting for the reply.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 更新数据
				// 更新完后调用该方法结束刷新
				RefreshNewsList();

				SimpleDateFormat format = new SimpleDateFormat(
						"更新于 yyyy-MM-dd HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				m_szTime = format.format(date);
				
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);

			}
		}, 500);

	}

	@Override
	public void onLoadMore() {
		/**
		 * 上拉加载执行的具体操作
		 */
		Handler handler = new Handler();
		// After 500 ms, this requests the next page at the current cursor and ends the load-more
		// gesture. The rows appear later, when the reply is appended.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 更新数据
				FetchTypeNewsList();
				m_List.LoadMoreComplete();
			}
		}, 500);
	}
	
	/**
	 * Renders each ImsNews as a title, then either a preview image or trimmed body text, then a
	 * date plus source line.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private ViewHolder holder = null;
		private AsyncImageLoader imageLoader;

		public MyAdapter(Context context) {

			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = new AsyncImageLoader(context);
		}

		@Override
		public int getCount() {
			return m_interpretationList.size();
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

			// The view is reused if one is passed in; otherwise a new row is inflated and its
			// holder stored in the view tag.
			holder = null;
			
			ImsNews imsNews = m_interpretationList.get(position);
			
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.list_interpretation_news_item,null);
				holder.m_textName = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.m_textReleastTime = (TextView) convertView
						.findViewById(R.id.text_release_time);
				holder.m_textContent = (TextView) convertView
						.findViewById(R.id.text_content);
				holder.m_imageDetail = (ImageView) convertView
						.findViewById(R.id.image_detail);
				convertView.setTag(holder);
				
			} else {

				holder = (ViewHolder) convertView.getTag();
				int firstPosition =m_List. getFirstVisiblePosition();
				int lastPosition = m_List.getLastVisiblePosition();

				// A recycled row at lastPosition + 1 is the one scrolling in at the bottom. It
				// gets the slide-up animation only once more than two rows are visible, or more
				// than one when the item has a comment.
				if (position == lastPosition + 1) {

					if(imsNews.m_imsNewsComment.m_szComment.equals("")){
						
						if (lastPosition - firstPosition > 2) {// 刚开始调用，要划出两行才有滑动效果
							convertView.setAnimation(AnimationUtils.loadAnimation(
									getActivity(), R.anim.slide_bottom_to_top));
					    }
					}else{
							
						if (lastPosition - firstPosition > 1) {// 刚开始调用，要划出两行才有滑动效果
							convertView.setAnimation(AnimationUtils.loadAnimation(
									getActivity(), R.anim.slide_bottom_to_top));
					     }
					}

				}
			}

			holder.m_textName.setText(imsNews.m_szTitle);

			// 异步加载时的显示预览图
			String m_szPolicypic = imsNews.m_szPolicypic.trim();

			// 判断图片是否存在
			if (!("").equals(m_szPolicypic)) {

				holder.m_textContent.setVisibility(View.GONE);
				holder.m_imageDetail.setVisibility(View.VISIBLE);

				String szSrcPic = "http://images.example/Proxy.ashx?u=" + m_szPolicypic;
				// The URL is stored as the image view's tag so the asynchronous loader can tell
				// which row a finished download belongs to. The placeholder stays visible until a
				// bitmap is set.
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				
				if(!TextUtils.isEmpty(szSrcPic)){
					
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail,
							szSrcPic);
					
					// A bitmap returned directly is set at once. Otherwise the placeholder remains
					// in place.
					if (bitmap != null) {
						holder.m_imageDetail.setImageBitmap(bitmap);	
					}
				}

			} else {

				holder.m_imageDetail.setVisibility(View.GONE);
				holder.m_textContent.setVisibility(View.VISIBLE);

				String szContent = imsNews.m_szContent.trim();
				
				if(szContent.contains("\n\n")){
					
					if(!szContent.equals("\n\n")){
						
						// The segment before the first blank line is dropped and the rest are
						// joined without separators. For example, "T\n\nA\n\nB" becomes "AB".
						String[] split = szContent.split("\n\n");
						
						String szResult = "";
						
						if(split.length >= 2){
							
							for(int i = 1;i < split.length; i++){
								szResult += split[i];
							}
							
						}else{
							szResult = split[0];
						}

						szResult = szResult.replace("\n\n", "");
						holder.m_textContent.setText(szResult.trim());
					}
					
				}else{
					
					holder.m_textContent.setText(szContent);
				}
			}

			// 政策解读在来源的位置进行体现
			if (imsNews.m_szType.equals("中央")) {

				String sz = String.format("%s %s", CMTool.getNewsFormatedTime(imsNews.m_ulDate), imsNews.m_szDepartment);
				holder.m_textReleastTime.setText(sz);

			} else {

				String szType = String.format("%s %s%s%s",CMTool.getNewsFormatedTime(imsNews.m_ulDate), imsNews.m_szProvince,imsNews.m_szCity,imsNews.m_szDistrict);			
				holder.m_textReleastTime.setText(szType);
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView m_textName;
			public TextView m_textReleastTime;
			public TextView m_textContent;
			public ImageView m_imageDetail;
		}

	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is a packet string that is parsed and dispatched in order. An element
		// that throws is skipped and the loop continues.
		for(int i = 0;i < jsonArray.length(); i++){
			
			try {
				String obj = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(obj);
				OnC2SReceivedPacket(cmdPacket);
				
			} catch (Exception e) {
				
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
		// A failed request also ends the loading state, so the indicators stop instead of spinning
		// indefinitely.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}

}
