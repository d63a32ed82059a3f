/*
 * Shows a paged, pull-to-refresh list of policy news, either for one subscription or for a
 * recommendation query, using filters passed in through the Intent. FetchNewsList queues a Volley
 * request for the next page. OnHttpRequestSuccess turns each JSON element into a CmdPacket and
 * routes it through OnC2SReceivedPacket into m_data, then refreshes the adapter. The activity
 * registers with the application's response handler in onCreate; onDestroy unregisters it and
 * cancels its tagged requests. Tapping a row marks it as seen and opens the news view with the
 * same filters.
 */
package cn.zh.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.news.NewsViewActivity;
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
import org.json.JSONObject;

public class SubscribeNewsListActivity extends BaseActivity implements IHttpRequest, ReFlashListView.IReflashListener
{
	private List<ImsNews> m_data = new ArrayList<ImsNews>();
	/**
	 * Row offset of the next page to request. Each request adds m_nRowCount, so with 10 rows the
	 * requests start at 0, 10, 20 and so on.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 10;
	private long m_ulAlertID;
	private String m_szPlace = "";
    private String m_szDepartment = "";
    private String m_szProvince = "";
    private String m_szCity = "";
    private String m_szDistrict = "";
    private String m_szIndustry = "";
    private String m_szField = "";
    private String m_szScale = "";
    private String m_szType;
    private String m_szFlag;
	private ImageView m_imageLogo;
	/**
	 * Number of leading rows drawn with the new-item background. With a value of 3, rows 0 to 2
	 * are highlighted until their news is tapped.
	 */
	private long m_ulMatchNum;
	private MyAdapter m_adapter;
	private MyApplication  m_application;
	private TextView m_textHeaderTitle;
	private ReFlashListView m_listIndex;
	private ProgressWheel m_progressWheel;
	private RequestQueue m_queue;
	private Button m_btnBack;
	private String m_szTime;
	/**
	 * News IDs tapped on this screen. getView drops the new-item highlight for any ID listed here.
	 */
	private List<Long> m_clickOnList = new ArrayList<Long>();
	public SubscribeNewsListActivity()
	{
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsalert_list);
		// getStringExtra returns null for a missing extra, so an omitted extra replaces the
		// empty-string default with null.
		m_szPlace = getIntent().getStringExtra("place");
        m_szDepartment = getIntent().getStringExtra("department");
        m_szProvince = getIntent().getStringExtra("province");
        m_szCity = getIntent().getStringExtra("city");
        m_szDistrict = getIntent().getStringExtra("district");
        m_szIndustry = getIntent().getStringExtra("industry");
        m_szField = getIntent().getStringExtra("field");
        m_szScale = getIntent().getStringExtra("scale");
		m_szType = getIntent().getStringExtra("type");
		// A missing matchnum defaults to 0, which leaves no row highlighted.
		m_ulMatchNum = getIntent().getLongExtra("matchnum", 0);
		m_ulAlertID = getIntent().getLongExtra("alertid", 0);
		m_szFlag = getIntent().getStringExtra("subscribetype");
		m_listIndex = (ReFlashListView)findViewById(R.id.list_news);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("政策订阅");
		// The list stays hidden behind the spinning progress wheel until the first handled packet
		// or an Empty error arrives.
		m_listIndex.setVisibility(View.GONE);
		m_progressWheel = (ProgressWheel)findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView)findViewById(R.id.image_logo);
		m_progressWheel.resetCount();
		m_progressWheel.spin();
		m_application = (MyApplication)this.getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registers with the application's response handler; onDestroy removes this registration.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		m_szTime = format.format(curDate);
		m_adapter = new MyAdapter(this);
		m_listIndex.ReflashTime(m_szTime);
		m_listIndex.SetInterface(this);
		m_listIndex.setAdapter(m_adapter);
		m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions run one ahead of m_data indexes. Position 0 does nothing, and
				// position n opens m_data entry n-1.
				if(arg2>0){
					ImsNews imsNews = m_data.get(arg2 -1);
					m_clickOnList.add(imsNews.m_ulNewsID);
					m_adapter.notifyDataSetChanged();
					m_application.m_IMCImpl.AddPolicyInfomation(imsNews.m_ulNewsID);
					Intent intent = new Intent(SubscribeNewsListActivity.this,NewsViewActivity.class);
					intent.putExtra("newsid", imsNews.m_ulNewsID);
					intent.putExtra("type", "");
					intent.putExtra("place", m_szPlace);
		            intent.putExtra("department", m_szDepartment);
		            intent.putExtra("province", m_szProvince);
		            intent.putExtra("city", m_szCity);
		            intent.putExtra("district", m_szDistrict);
		            intent.putExtra("industry", m_szIndustry);
		            intent.putExtra("field", m_szField);
		            intent.putExtra("scale", m_szScale);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
			
		});
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		FetchNewsList();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still pending under either tag, so Volley delivers no response after
		// the screen is gone.
		m_queue.cancelAll("newslist");
		m_queue.cancelAll("recommendlist");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is the Back key code. The slide-out transition is applied before the default key
		// handling runs.
		if (keyCode == 4) {

	    	finish();
	    	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

	   }
	     return super.onKeyDown(keyCode, event);

	}
	private void FetchNewsList(){
		// Only the flag value recommend selects the recommendation query with its region and
		// department filters. A null or any other flag fetches the user's own alert list by
		// session ID and alert ID.
		if(m_szFlag!=null&&m_szFlag.equals("recommend")){
			JsonArrayRequest list_request = m_application.m_responseSuccess.GetNewsRecommendList(m_nStartRow,m_nRowCount,m_szType,m_szPlace,m_szDepartment,m_szProvince,m_szCity,m_szDistrict);
			list_request.setTag("recommendlist");
			// The offset advances when the request is queued, not when it succeeds, so the next
			// load-more skips a page that failed.
			m_nStartRow = m_nStartRow + m_nRowCount;
		    m_queue.add(list_request);
		}else{
			JsonArrayRequest list_request = m_application.m_responseSuccess.GetMyNewsAlertList(m_nStartRow,m_nRowCount,m_application.m_szSessionId,m_ulAlertID);
			list_request.setTag("newslist");
			m_nStartRow = m_nStartRow + m_nRowCount;
		    m_queue.add(list_request);
		}

	}
	/**
	 * Resets the offset and clears the rows before fetching, so the new first page replaces the
	 * list instead of being appended to it.
	 */
	private void RefreshNewsList()
	{
		m_nStartRow = 0;
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		FetchNewsList();
	}
	public void OnC2SReceivedPacket( CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_REGION_NEWS_LIST")) {
			OnFetchNewsList(InCmdPacket);
		}
	}
	private void OnFetchNewsList( CmdPacket InCmdPacket)
	{
		// The first handled packet swaps the progress wheel and logo for the list.
		m_listIndex.setVisibility(View.VISIBLE);
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		String szResult = InCmdPacket.GetAttrib("ret");
		// A packet whose ret attribute equals empty adds no row. Any other packet is decoded into
		// one ImsNews and appended; the caller refreshes the adapter once per batch.
		if (!szResult.equals("empty")) {
			ImsNews imsNews = new ImsNews();
			m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket,imsNews);
			m_data.add(imsNews);
	
		}
	
	}
	@Override
	public void onReflash() {
		// The refresh runs 500 ms later on the handler's thread. ReflashComplete is called right
		// after the request is queued, before its data arrives.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				RefreshNewsList();
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间
				m_szTime = format.format(curDate);
				m_listIndex.ReflashComplete();
				m_listIndex.ReflashTime(m_szTime);
			}
		}, 500);
	}
	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Queues the next page at the current offset, then ends the load-more indicator
				// without waiting for the response.
				FetchNewsList();
				m_listIndex.LoadMoreComplete();
			}
		}, 500);
	}
	/**
	 * Binds m_data rows to index_news_list views, reusing each recycled view's ViewHolder. getItem
	 * and getItemId carry no data, so the click handler reads m_data directly.
	 */
	private class MyAdapter extends BaseAdapter 
	{
	        private LayoutInflater mInflater;
	        private AsyncImageLoader imageLoader;

	        public MyAdapter(Context context)
	        {
	                mInflater = LayoutInflater.from(context);
	                imageLoader = new AsyncImageLoader(context);
	        }
	        public int getCount()
	        {
	                return m_data.size();
	        }
	        public Object getItem(int position)
	        {
	                return null;
	        }
	        public long getItemId(int position){
	                return 0;
	        }
	        public View getView(final int position, View convertView, ViewGroup parent){
		        final ViewHolder holder;
		        if(convertView == null){
		        	holder = new ViewHolder();
		        	convertView = mInflater.inflate(R.layout.index_news_list, null);
		        	holder.m_layoutnew = (LinearLayout)convertView.findViewById(R.id.layout_new);
					holder.m_textName = (TextView)convertView.findViewById(R.id.text_name);
					holder.m_textType = (TextView)convertView.findViewById(R.id.text_type);
					holder.m_textTime = (TextView)convertView.findViewById(R.id.text_time);
					holder.m_imageDetail = (ImageView)convertView.findViewById(R.id.image_detail);
					convertView.setTag(holder);
		        }else
		        {
		            holder = (ViewHolder)convertView.getTag();
		        }
		        // Rows before m_ulMatchNum use the new-item background unless their news ID was
		        // tapped. Every later row uses the normal background, which also resets recycled
		        // views.
		        if(m_ulMatchNum>position){
		        	if(!m_clickOnList.contains(m_data.get(position).m_ulNewsID)){
				        holder.m_layoutnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_subscribe_new));
					}else{
						holder.m_layoutnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_news_item));
					}
		        }else{
		        	holder.m_layoutnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_news_item));
		        }
		        holder.m_textName.setText(m_data.get(position).m_szTitle);
				// News typed 中央 shows only the department. Other news shows department, province,
				// city and district joined by single spaces.
				if(m_data.get(position).m_szType.equals("中央")){
					holder.m_textType.setText(m_data.get(position).m_szDepartment);
				}else{
					String szType = String.format("%s %s %s %s",m_data.get(position).m_szDepartment,m_data.get(position).m_szProvince,m_data.get(position).m_szCity,m_data.get(position).m_szDistrict);
					holder.m_textType.setText(szType);
				}
				holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_ulDate));
				String szPic = m_data.get(position).m_szPic.trim();
				// The placeholder is set before either branch, so a recycled view does not keep
				// the previous row's picture.
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				
				// An empty or whitespace-only picture path hides the image view. Otherwise the
				// path is appended to the image proxy address.
				if(!"".equals(szPic))
                {
					holder.m_imageDetail.setVisibility(View.VISIBLE);
					String szSrcPic = "http://web.imageproxy.example/Proxy.ashx?u=" + szPic;
					// The URL is kept as the view's tag. A non-null result from loadImage is a
					// bitmap ready now and is shown at once; otherwise the placeholder stays for
					// now.
					holder.m_imageDetail.setTag(szSrcPic);
					holder.m_imageDetail.setImageResource(R.drawable.image_load);
					if (!TextUtils.isEmpty(szSrcPic)){
						Bitmap cachedImage = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
		    			if (cachedImage != null){
		    				holder.m_imageDetail.setImageBitmap(cachedImage);
		    			}
					}
                }else{
                	holder.m_imageDetail.setVisibility(View.GONE);
                }
		        return  convertView;
	        }
	        private final class ViewHolder{
				public LinearLayout m_layoutnew;
	        	public TextView m_textName;
				public TextView m_textType;
				public TextView m_textTime;
				public ImageView m_imageDetail;
			}
	 }
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is a JSON string that becomes one CmdPacket. A failure on one element
		// is swallowed, and the loop goes on with the next.
		for(int i=0;i<jsonArray.length();i++){
			try {
				String json = jsonArray.getString(i);
				CmdPacket cmd = new CmdPacket();
				cmd.SetString(json);
				OnC2SReceivedPacket(cmd);
			} catch (Exception e) {
			}
		}
		if(m_adapter!=null){
			m_adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		// The error text is parsed as JSON. Only ret equal to Empty, with a capital E, reveals the
		// empty list and stops the spinner; other errors or unparsable text leave the progress
		// wheel running.
		try{
			JSONObject jsonerror = new JSONObject(szErrorMsg);
			String ret = jsonerror.getString("ret");
			if(ret!=null&&ret.equals("Empty")){
				m_listIndex.setVisibility(View.VISIBLE);
				m_progressWheel.setVisibility(View.GONE);
				m_progressWheel.stopSpinning();
				m_imageLogo.setVisibility(View.GONE);
				if(m_adapter!=null){
					m_adapter.notifyDataSetChanged();
				}
			}
		}catch(Exception e){
			
		}
	}

}
