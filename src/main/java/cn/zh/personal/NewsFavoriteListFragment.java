/*
 * Shows the user's favourite news in a paged list fetched from the server, and lets the user open
 * an item, delete one item, delete the checked items, or delete all. Requests are Volley
 * JsonArrayRequests built by the application's response dispatcher. Replies come back through
 * OnHttpRequestSuccess as arrays of command strings; each string becomes a CmdPacket that
 * OnC2SReceivedPacket routes, and each non-empty FETCH_FAVORITE packet appends one ImsNewsMark to
 * m_data. m_data is shared by the adapter, the click and delete handlers and the paging offset
 * m_startrow. onCreateView must run first because it binds the views and registers the listener,
 * and onDestroy cancels the tagged requests and unregisters it.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFavoriteListFragment extends Fragment implements IHttpRequest
{
	/**
	 * Application object that supplies the request queue, session id, response dispatcher and the
	 * packet-to-news converter m_IMCImpl.
	 */
	private MyApplication m_application;
	private RequestQueue m_queue;
	private List<ImsNewsMark> m_data = new ArrayList<ImsNewsMark>();
	private MyAdapter m_adapter;
	private ListView m_listNews;
	private Button m_btnBack;
	private TextView m_btnCancle;
	private TextView m_btnDelete;
	private TextView m_btnAllDelete;
	private Button m_btnMore;
	private View m_viewMore;
	/**
	 * Server offset of the next page. It grows by m_rowcount when a fetch is sent, drops by one
	 * per locally removed item, and is rolled back in OnHttpRequestError; after two fetches it is
	 * 18, and deleting one item makes it 17.
	 */
	private int m_startrow = 0;
	/**
	 * Page size asked for on each fetch.
	 */
	private int m_rowcount = 9;
	private ProgressWheel m_progressWheel;
	private RelativeLayout m_layoutDel;
	private ImageView m_imageLogo;
	private TextView m_textLoad;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_news_favorite,
				null);
		
		//初始化数据
		m_application = (MyApplication)getActivity().getApplication();
		m_listNews = (ListView)view.findViewById(R.id.list_news);
		m_btnBack = (Button)view.findViewById(R.id.button_back);
		m_btnMore = (Button)view.findViewById(R.id.button_more);
		m_layoutDel = (RelativeLayout)view.findViewById(R.id.layout_del);
		m_btnCancle = (TextView)view.findViewById(R.id.button_cancle);
		m_btnDelete = (TextView)view.findViewById(R.id.button_delete);
		m_btnAllDelete = (TextView)view.findViewById(R.id.button_all_delete);
		// Footer row shown while a page is loading. OnHttpRequestError also reads its visibility
		// to decide whether to roll back m_startrow.
		m_viewMore = getActivity().getLayoutInflater().inflate(R.layout.get_more, null);
        m_adapter = new MyAdapter(getActivity());
        // The footer sits at position m_data.size(), so the click handlers ignore any position at
        // or beyond that index.
        m_listNews.addFooterView(m_viewMore);
        m_listNews.setAdapter(m_adapter);
        
        m_btnMore.setVisibility(View.VISIBLE);
        m_progressWheel = (ProgressWheel)view.findViewById(R.id.progressBarTwo);
        m_imageLogo = (ImageView)view.findViewById(R.id.image_logo);
        m_textLoad = (TextView)view.findViewById(R.id.text_load);
		
        //显示加载动画
   		m_progressWheel.resetCount();
   		// The spinner keeps running until a reply hides it in OnFetchNewsList,
   		// OnHttpRequestSuccess or the "Empty" error path.
   		m_progressWheel.spin();
        
   		m_queue = m_application.getmRequestQueue();
		// Registers this fragment with the application's dispatcher; onDestroy removes it again.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
        
		//处理Item点击事件(查看新闻详细信息)
		m_listNews.setOnItemClickListener(new OnItemClickListener()
		{  
		    @Override  
		    public void onItemClick(AdapterView<?> parent, View view, int position,  
		            long id)
		    {  
		    	//忽略底部加载视图
		    	if (position >= m_data.size())
		    	{
		    		return;
		    	}
		    	ImsNewsMark imsNewsMark = m_data.get(position);
				//查看新闻详细信息
				Intent intent = new Intent(getActivity(),NewsHistoryViewActivity.class);
				// Only the news id and a fixed "favorite" typemark are passed to the detail
				// screen.
				intent.putExtra("newsid",imsNewsMark.m_imsNews.m_ulNewsID);
				intent.putExtra("typemark", "favorite");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		    }  
		}); 
		
		//处理Item长按事件(删除该收藏)
		m_listNews.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3)
			{
				//忽略底部加载视图
				if (position >= m_data.size())
				{
					return false;
				}
				 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	 builder.setTitle("删除收藏");
	        	 builder.setMessage("删除该收藏？");
	        	 builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
	        	 {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The delete request uses the id read before the item is removed. The list
						// is then updated locally without waiting for the server, and m_startrow
						// is decremented so the next page starts one row earlier; with 9 loaded
						// and one deleted, the next fetch asks from 8.
						DeleteFavourite(m_data.get(position).m_imsNews.m_ulNewsID);
						m_data.remove(position);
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
		
		//处理更多
		m_listNews.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				//当滚动结束的时候加载更多新闻
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
				{
					// getCount includes the footer, so the last position is the footer row itself,
					// and stopping there sends the next page request.
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{
						//显示正在加载
						m_viewMore.setVisibility(View.VISIBLE);
						
						//获取更多
						FetchFavoriteList();
					}
					else
					{
						//隐藏正在加载
						m_viewMore.setVisibility(View.INVISIBLE);
					}
				}
			}
			@Override
			public void onScroll(AbsListView v1, int v2, int v3, int v4)
			{
			}
		});
		
		//处理返回按钮
		m_btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//显示多选删除布局
		m_btnMore.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Showing the delete bar switches getView into checkbox mode, and
				// notifyDataSetChanged redraws the rows that are already visible.
				m_layoutDel.setVisibility(View.VISIBLE);
				m_adapter.notifyDataSetChanged();
			}
		});
		
		//清空所有的收藏
		m_btnAllDelete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_data.size() == 0)
				{
					Toast toast = Toast.makeText(getActivity(), "没有要删除的收藏信息", Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        	 builder.setTitle("删除收藏");
		        	 builder.setMessage("删除全部收藏？");
		        	 builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
		        	 {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							DeleteFavourite(0);
							// The local list is emptied immediately; hiding the bar also takes the
							// adapter out of checkbox mode.
							m_data.clear();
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
		
		//多项删除确认
		m_btnDelete.setOnClickListener(new OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{
				
				//检查是否有记录被选中
				int nNumber = 0;
				// Counts the checked items so an empty selection is rejected before any dialog
				// opens.
				for (int i = 0; i < m_data.size();i++)
				{
					if (m_data.get(i).m_bSelected)
					{
						nNumber++;
					}
				}
				
				//没有记录被选中，退出删除
				if (nNumber == 0)
				{
					Toast toast = Toast.makeText(getActivity(), "至少选择一条收藏记录进行删除", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				
				//进行删除操作
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        	 builder.setTitle("删除收藏");
	        	 builder.setMessage("删除所选收藏？");
	        	 builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
	        	 {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// All delete requests are sent in a first pass, while the indices still
						// match the loaded items.
						for (int i = 0; i < m_data.size();i++)
						{
							if (m_data.get(i).m_bSelected)
							{
								DeleteFavourite(m_data.get(i).m_imsNews.m_ulNewsID);
							}
						}
						
						// remove() shifts later items left, so i is stepped back to recheck the
						// same slot. With items 1 and 2 checked, removing 1 moves the old item 2
						// into slot 1, which is checked next.
						for (int i = 0; i < m_data.size();i++)
						{
							if (m_data.get(i).m_bSelected)
							{
								m_data.remove(i);
					            m_startrow--;
								i--;
							}
						}
						m_layoutDel.setVisibility(View.GONE);
			            m_adapter.notifyDataSetChanged();
					}
	        	 });
	        	 builder.setNegativeButton("取消", null);
	        	 builder.create();
	        	 builder.show();
			}
		});
		
		//多项删除取消
		m_btnCancle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With the bar hidden, getView calls setChecked(false) after attaching the row
				// listener, so the selection flags of rows drawn again are cleared.
				m_layoutDel.setVisibility(View.GONE);
				m_adapter.notifyDataSetChanged();
			}
		});
		
		//获取收藏列表
		FetchFavoriteList();
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		//取消收藏相关的网络请求
		m_queue.cancelAll("newsfavorite");
		m_queue.cancelAll("deletefavorite");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// Only XNS_IM / FETCH_FAVORITE packets are handled; all others are dropped.
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_FAVORITE"))
		{
			OnFetchNewsList(InCmdPacket);
		}
	}
	
	//获取新闻列表回应
	private void OnFetchNewsList(CmdPacket InCmdPacket)
	{
		//停止加载并隐藏
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_listNews.setVisibility(View.VISIBLE);
		
		// A packet whose ret is "empty" adds nothing. Any other packet is decoded into a fresh
		// ImsNewsMark and appended, one item per packet, so a page arrives as several packets in
		// one array.
		String szRet = InCmdPacket.GetAttrib("ret");
		if (szRet.equals("empty"))
		{
			m_viewMore.setVisibility(View.GONE);
		}
		else
		{
			ImsNewsMark imsNewsMark = new ImsNewsMark();
			m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, imsNewsMark.m_imsNews);
	        m_data.add(imsNewsMark);
	        m_adapter.notifyDataSetChanged();
	        m_viewMore.setVisibility(View.GONE);
		}
	}
	
	//从服务器抓取收藏信息
	private void FetchFavoriteList()
	{
		String szSSID = m_application.m_szSessionId;  
        JsonArrayRequest Req = m_application.m_responseSuccess.GetFavoriteNewsList(m_startrow, m_rowcount, szSSID);
        
        // The offset moves forward when the request is sent, not when the reply arrives; the error
        // handler subtracts it back, so the first fetch takes it from 0 to 9.
        m_startrow += m_rowcount;
        
        Req.setTag("newsfavorite");
        m_queue.add(Req);
        
        m_viewMore.setVisibility(View.VISIBLE);
	}
	
	//删除收藏
	private void DeleteFavourite(long ulNewsID)
	{
		String szSSID = m_application.m_szSessionId;
        JsonArrayRequest Req = m_application.m_responseSuccess.DeleteMyFavourite(ulNewsID, szSSID);
        
        Req.setTag("deletefavorite");
        m_queue.add(Req);
        
        m_viewMore.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads m_data directly by position. getItem and getItemId return fixed placeholder values, so
	 * callers index m_data themselves.
	 */
	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
	    private AsyncImageLoader imageLoader;
	    
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
			imageLoader = new AsyncImageLoader(context);
		}
		@Override
		public int getCount()
		{
			return m_data.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return null;
		}

		@Override
		public long getItemId(int arg0)
		{
			return 0;
		}
		
		/**
		 * The holder is reassigned on every getView call; only the tag on each row keeps its own
		 * holder.
		 */
		private ViewHolder holder  = null; 
		@Override
	    public View getView(int index, View convertView, ViewGroup parent)
		{
			holder = null;
			if (convertView == null)
	        {
				holder = new ViewHolder();
	            convertView = mInflater.inflate(R.layout.index_news_list, null);
	            holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
	            holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
	            holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
	            holder.m_cbDelete = (CheckBox) convertView.findViewById(R.id.cb_delete);
	            holder.m_imageDetail = (ImageView) convertView.findViewById(R.id.image_detail);
	            convertView.setTag(holder);
	           
	        }
			else
	        {
				holder = (ViewHolder) convertView.getTag();
	        }
			
			// A new listener is attached on each bind because rows are recycled, and it captures
			// this call's index so the checkbox writes to the item now shown. It is set before
			// setChecked below, so that call writes back through it.
			holder.m_cbDelete.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						m_data.get(index).m_bSelected = true;
					}
					else
					{
						m_data.get(index).m_bSelected = false;
					}
				}
			});
			
			// Checkbox mode is decided by the delete bar's visibility, not by its own flag.
			if (m_layoutDel.getVisibility() == View.VISIBLE)
			{
				holder.m_cbDelete.setVisibility(View.VISIBLE);
				holder.m_cbDelete.setChecked(m_data.get(index).m_bSelected);
			}
			else
			{
				holder.m_cbDelete.setChecked(false);
				holder.m_cbDelete.setVisibility(View.INVISIBLE);
			}
			
			holder.m_textName.setText(m_data.get(index).m_imsNews.m_szTitle);
			// A "中央" type shows only the department. Other types join department, province and
			// city with spaces, so D, P and C give "D P C".
			if (m_data.get(index).m_imsNews.m_szType.equals("中央"))
			{
				holder.m_textType.setText(m_data.get(index).m_imsNews.m_szDepartment);
			}
			else
			{
				String szType = String.format("%s %s %s", m_data.get(index).m_imsNews.m_szDepartment, 
						m_data.get(index).m_imsNews.m_szProvince, m_data.get(index).m_imsNews.m_szCity);
				holder.m_textType.setText(szType);
			}
			
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(index).m_imsNews.m_ulDate));
			
			//显示图片
			String szPic = m_data.get(index).m_imsNews.m_szPic.trim();
			// The placeholder is reset first so a recycled row never shows the previous item's
			// picture.
			holder.m_imageDetail.setImageResource(R.drawable.image_load);
			if (!"".equals(szPic))
			{
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				// The trimmed picture path is appended unencoded to the proxy address.
				String szSrcPic = "http://web.example/Proxy.ashx?u="+szPic;
				
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
			
				if(!TextUtils.isEmpty(szSrcPic))
				{
					// A non-null bitmap is shown at once; on null the placeholder set above stays.
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
					if (bitmap != null)  
					{
						holder.m_imageDetail.setImageBitmap(bitmap);  
					} 
				}
			}
			else
			{
				holder.m_imageDetail.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	public final class ViewHolder
	{
		public TextView m_textName;
		public TextView m_textType;
		public TextView m_textTime;
		public CheckBox m_cbDelete;
		public ImageView m_imageDetail;
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		// Each element is one command string. A failure on one element is swallowed so the
		// remaining elements are still processed.
		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				String szCmd = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(szCmd);
				OnC2SReceivedPacket(cmdPacket);
			}
			catch (Exception e)
			{
				
			}
		}
		
		// After the loop the loading indicators and footer are hidden whatever the reply held.
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		m_viewMore.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		// A page that was loading (footer shown) failed: it is asked for again on the next scroll.
		if (m_viewMore.getVisibility() == View.VISIBLE)
		{
			// Undoes the offset advance from FetchFavoriteList, so a failed fetch at 18 returns to
			// 9 and the same page is asked for on the next scroll.
			m_startrow -= m_rowcount;
			m_viewMore.setVisibility(View.GONE);
		}
		JSONObject jsonObj;
		String szRet = null;
        try
        {
			// The error text is parsed as JSON. A ret of "Empty" (capital E, unlike the packet
			// check) hides the loading views, while text that is not JSON is only logged.
			jsonObj = new JSONObject(szErrorMsg);
			szRet = jsonObj.getString("ret");
	        if (szRet != null && szRet.equals("Empty"))
	        {
	        	m_progressWheel.setVisibility(View.GONE);
	    		m_progressWheel.stopSpinning();
	    		m_imageLogo.setVisibility(View.GONE);
	    		m_textLoad.setVisibility(View.GONE);
	    		m_viewMore.setVisibility(View.GONE);
	        }
		}
        catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
