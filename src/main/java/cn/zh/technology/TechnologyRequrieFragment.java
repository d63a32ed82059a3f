/*
 * Shows a paged, pull-to-refresh list of technology requirement entries, optionally filtered by an
 * industry that persists between sessions. The first time the page becomes visible with an empty
 * list, a message to m_Handler resets paging and sends the first request. FetchTechnologyList
 * sends tagged Volley requests and advances the start row by the page size. Replies arrive through
 * the IHttpRequest callbacks, which turn each JSON element into a CmdPacket, append each matching
 * entry to m_dataRequrie and refresh MyAdapter. Choosing an industry in the dialog saves it,
 * clears the list and fetches again from row zero.
 */
package cn.zh.technology;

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
import cn.zh.data.ImsTechnologyInfo;
import cn.zh.personal.SetMgr;
import cn.zh.view.AsyncImageLoader;
import cn.zh.view.ProgressWheel;
import cn.zh.view.ReFlashListView;
import cn.zh.view.TechnologySelectDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class TechnologyRequrieFragment extends Fragment implements IHttpRequest,ReFlashListView.IReflashListener
{
	
	/**
	 * This is the offset of the next page to request. FetchTechnologyList adds m_nRowCount after
	 * every request, so with 8 rows a page the requests start at rows 0, 8, 16 and so on.
	 */
	private int m_nStartRow = 0;						//起始行
	private int m_nRowCount = 8;						//每次读取行数
	private ReFlashListView m_List;
	//////////////////////////////////////////////////
	private List<ImsTechnologyInfo> m_dataRequrie;
	private MyAdapter m_adapter;
	private TextView m_textSelect;						//筛选
	private EditText m_editScreening;					//筛选
	private MyApplication m_application;
	/**
	 * An empty string means no industry filter, and the screening box then shows 全部.
	 */
	private String m_szIndustry = "";
	private String m_szTime;
	private ProgressWheel m_progressWheel;
	/**
	 * This becomes true once any reply or error has arrived, so a view recreated later skips the
	 * loading spinner, text and logo.
	 */
	private boolean m_bRunning = false;
	private TextView m_textLoad;
	private ImageView m_imageLogo;
	private RequestQueue m_queue;
	/////////////////////////////////////////////////////////////////////////
	Handler m_Handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what) 
			{
			case 0:																				//更新列表
				{
					// Paging is reset here, but existing entries are not cleared. This path is
					// reached only when the list is empty (see setUserVisibleHint).
					m_nStartRow = 0;
					m_nRowCount = 8;																	//设置每次请求的条数
					if(m_dataRequrie == null)
					{
						m_dataRequrie = new ArrayList<ImsTechnologyInfo>();
					}
					String szTechnologySupply;
					// This reads back the industry that SelectType stored under the same key, with
					// an empty string as the default.
					szTechnologySupply = SetMgr.GetString("technologyrequire", "");
					m_szIndustry = szTechnologySupply;
					if(m_szIndustry == null || m_szIndustry.equals(""))
					{
						m_editScreening.setText("全部");
					}else
					{
						m_editScreening.setText(m_szIndustry);
					}
					// Any pending request tagged "require" is cancelled first, so an older page
					// cannot append its rows to this fresh load.
					m_queue.cancelAll("require");
					FetchTechnologyList();																	//条用接口
					m_List.setAdapter(m_adapter);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		m_application = (MyApplication)getActivity().getApplication();
		if(m_dataRequrie == null)
		{
			m_dataRequrie = new ArrayList<ImsTechnologyInfo>();
		}
		//创建适配器，填充消息列表
		m_adapter = new MyAdapter(getActivity());
		// This builds the 更新于 timestamp that the pull-to-refresh header shows until the next
		// refresh replaces it.
		SimpleDateFormat sdf = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");									//设置显示格式
        Date date = new Date(System.currentTimeMillis());  															 
        m_szTime = sdf.format(date);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,																//加载界面内容
			Bundle savedInstanceState)  
	{
		View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
		m_List = (ReFlashListView) rootView.findViewById(R.id.list_news);
		m_textSelect = (TextView) rootView.findViewById(R.id.text_select);
		m_editScreening = (EditText) rootView.findViewById(R.id.edit_region);
		m_progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView) rootView.findViewById(R.id.text_load);
		m_imageLogo = (ImageView) rootView.findViewById(R.id.image_logo);
		// The spinner runs only before the first reply. After a reply, a recreated view hides all
		// three loading views straight away.
		if(!m_bRunning)
		{
			m_progressWheel.resetCount();
			m_progressWheel.spin();
		}else
		{
			m_progressWheel.setVisibility(View.GONE);
			m_textLoad.setVisibility(View.GONE);
			m_imageLogo.setVisibility(View.GONE);
		}
		//////////////////////////////////////////////////
		m_queue = m_application.getmRequestQueue();
		// This fragment registers on the application-wide m_responseSuccess and stays registered
		// until onDestroyView removes it.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		//////////////////////////////////////////////////
		m_List.ReflashTime(m_szTime);
		m_List.SetInterface(this);
		m_List.setAdapter(m_adapter);
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Intent intent;
				// Row 0 of ReFlashListView is not a data item, so the clicked position is shifted
				// down by one to index m_dataRequrie.
				ImsTechnologyInfo imsTechnologyInfo = m_dataRequrie.get(position-1);
				intent = new Intent(getActivity(), TechnologyViewActivity.class);
				intent.putExtra("technologyid", imsTechnologyInfo.m_szTechnologyID);
				intent.putExtra("technologytype", "require");
				startActivity(intent);
				// The transition is applied on the parent activity, not on the fragment's own
				// activity.
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_textSelect.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				TechnologySelectDialog m_dialogSelect = new TechnologySelectDialog(getActivity(),R.style.myDialogTheme,m_application)
				{
					@Override
					public void SelectType(String szIndustry) 
					{
						// The picked industry is shown in the screening box, saved so the next
						// first load reuses it, and then the list reloads from row zero.
						m_szIndustry = szIndustry;
						if(m_szIndustry == null || m_szIndustry.equals(""))
						{
							m_editScreening.setText("全部");
						}else
						{
							m_editScreening.setText(m_szIndustry);
						}
						SetMgr.PutString("technologyrequire", m_szIndustry);
						RefreshTechnologyList();
						super.SelectType(szIndustry);
					}
				};
				m_dialogSelect.show();
				
				m_dialogSelect.setCanceledOnTouchOutside(true);											//点击窗口外消失

				Window m_dialogWindow = m_dialogSelect.getWindow(); 
				WindowManager.LayoutParams lp = m_dialogWindow.getAttributes(); 
				m_dialogWindow.setGravity(Gravity.LEFT|Gravity.TOP); 
				m_dialogWindow.setAttributes(lp); 
				//设置自定义大小
				Rect frame = new Rect();	
				getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);	
				// The top of the visible display frame is used as the status bar height.
				int m_nStatusBarHeight = frame.top;												
				Window dialogWindow = m_dialogSelect.getWindow();
				WindowManager m = getActivity().getWindowManager();
				Display d = m.getDefaultDisplay();  										//获取屏幕宽、高用
				android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); 	//获取对话框当前的参数值
				p.width = d.getWidth(); 													//宽度为屏幕宽度
				// The dialog fills the screen width, and its height is the screen height minus the
				// status bar and 48 dp. For example, a 1920 px screen with a 72 px bar and 144 px
				// for 48 dp gives 1704 px.
				int height = d.getHeight()-m_nStatusBarHeight-CMTool.dip2px(getActivity(), 48);
				p.height = height;
				dialogWindow.setAttributes(p);
				m_dialogSelect.getWindow().setWindowAnimations(R.style.AnimTop);
			}
		});
		return rootView;  
	}
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		// Loading is lazy. A request starts only when the page is shown to the user and still has
		// no entries, so revisiting a filled page does not fetch again.
		if (isVisibleToUser) 																			
		{	
			if(m_dataRequrie == null || m_dataRequrie.size() == 0)           
			{ 
				m_Handler.obtainMessage(0).sendToTarget();
		    } 
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Pending requests are cancelled and the listener is removed, so late replies do not touch
		// views that are gone.
		m_queue.cancelAll("require");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) 
	{
		String szXNS=InCmdPacket.GetXns();
		String szCmd=InCmdPacket.GetCmd();
		// Only technology-list commands in the XNS_IM namespace are handled, and every other
		// packet is ignored.
		if(szXNS.equals("XNS_IM")&&szCmd.equals("FETCH_TECHNOLOGY_LIST"))
		{
			OnFetchTechnologyList(InCmdPacket);
		}
	}
	private void OnFetchTechnologyList(CmdPacket InCmdPacket)
	{
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		String szRet = InCmdPacket.GetAttrib("ret");
		String szType = InCmdPacket.GetAttrib("type");
		// Each packet adds at most one entry. It is skipped when ret is "empty" or when its type
		// lacks "_XQ_", which marks the requirement kind this page lists.
		if(!szRet.equals("empty") && szType.contains("_XQ_"))
		{
			ImsTechnologyInfo imsTechnologyInfo=new ImsTechnologyInfo();
			m_application.m_IMCImpl.PopCmdPacketToImsTechnologyInfo(InCmdPacket, imsTechnologyInfo);
			m_dataRequrie.add(imsTechnologyInfo);															//添加到数据队列中
			m_adapter.notifyDataSetChanged();
		}
	}
	private void RefreshTechnologyList() 
	{
		m_nStartRow = 0;
		// The list is cleared and the adapter notified before the new request, so stale rows
		// vanish while the first page loads.
		m_dataRequrie.clear();
		m_adapter.notifyDataSetChanged();
		FetchTechnologyList();
	}
	private void FetchTechnologyList()																//调取技术需求列表
	{
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetTechnologyList(m_nStartRow, m_nRowCount, "xq", m_szIndustry);
		// The offset advances as soon as the request is queued, not when it succeeds. A failed
		// page is therefore not requested again by onLoadMore.
		m_nStartRow += m_nRowCount;
		// The tag lets onDestroyView and the reload message cancel every request from this page at
		// once.
		jsonArrayRequest.setTag("require");
		m_queue.add(jsonArrayRequest);
	}
	@Override
	public void onReflash() 																	//下拉刷新
	{
		Handler handler = new Handler();
		// After a 500 ms delay, the list is reloaded from row zero, the header is marked complete
		// and its timestamp is updated.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				RefreshTechnologyList();
				SimpleDateFormat sdf = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");									//设置显示格式
		        Date date = new Date(System.currentTimeMillis());  															 
		        m_szTime = sdf.format(date);
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);
			}
		}, 500);  //延时0.5s执行
	}
	@Override
	public void onLoadMore() 																	//加载更多
	{
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				// The next page is requested from the current m_nStartRow, and the footer is
				// marked complete before the reply arrives.
				FetchTechnologyList();
				m_List.LoadMoreComplete();
			}
		}, 500);  //延时0.5s执行
	}
	/**
	 * MyAdapter reads m_dataRequrie directly, so its count and rows always follow that list after
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter 
	{
		private class ViewHolder 																										//数据框架
		{
			public TextView m_textName;
			public TextView m_textContent;
			public ImageView m_textRecommend;
			public TextView m_textReleast;
			public ImageView m_imageDetail;
		}
	    private LayoutInflater inflater = null; 
	    private ViewHolder holder = null; 
	    private AsyncImageLoader imageLoader; 
	    ////////////////////////////////////////////////////////////////////////////
	    public MyAdapter(Context context) 
	    { 
	        inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	        imageLoader = new AsyncImageLoader(context); 
	    }
		@Override
		public int getCount() 
		{
			return m_dataRequrie.size();
		}
		@Override
		public Object getItem(int position) 
		{
			return null;
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A recycled row reuses the ViewHolder stored in its tag, and only a new row inflates
			// the layout and looks up its views.
			holder = null;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_technology_item, null);
				holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
				holder.m_textContent = (TextView) convertView.findViewById(R.id.text_content);
				holder.m_textRecommend = (ImageView) convertView.findViewById(R.id.image_recommend);
				holder.m_textReleast = (TextView) convertView.findViewById(R.id.text_release);
				holder.m_imageDetail = (ImageView) convertView.findViewById(R.id.image_detail);
				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			ImsTechnologyInfo imsTechnologyInfo = m_dataRequrie.get(position);
			// Line breaks are removed so the title stays on one line.
			holder.m_textName.setText(imsTechnologyInfo.m_szTitle.replace("\r", "").replace("\n", ""));
			String szPic = imsTechnologyInfo.m_szPic.trim();
			// A row with no usable picture, meaning an empty value or the bare site address, shows
			// the brief text with newlines and spaces removed instead of an image.
			if("http://www.site.example".equals(szPic) || "".equals(szPic))
			{
				holder.m_imageDetail.setVisibility(View.GONE);
				holder.m_textContent.setVisibility(View.VISIBLE);
				holder.m_textContent.setText(imsTechnologyInfo.m_szBrief.trim().replace("\n", "").replace(" ", ""));
			}else
			{
				holder.m_textContent.setVisibility(View.GONE);
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				// The picture address is passed through the site's proxy page. The view's tag
				// holds that address, and a loading drawable is shown until a bitmap is set.
				String szSrcPic = "http://web.site.example/Proxy.ashx?u="+szPic;
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				if(!TextUtils.isEmpty(szSrcPic))
				{
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
					// loadImage may hand back a bitmap at once, and that bitmap is applied right
					// away.
					if(bitmap != null)
					{
						holder.m_imageDetail.setImageBitmap(bitmap);
					}
				}
			}
			// Only a recommend value of exactly 1 shows the recommended badge, and any other value
			// shows the plain one.
			if(imsTechnologyInfo.m_ulRecommend == 1)
			{
				holder.m_textRecommend.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommend));
			}else
			{
				holder.m_textRecommend.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_recommend));
			}
			// This line holds the formatted creation time followed by the industry, for example
			// "<time> 行业：<industry>".
			String szType = String.format("%s 行业：%s", CMTool.getNewsFormatedTime(imsTechnologyInfo.m_ulCreateTime),imsTechnologyInfo.m_szIndustry); 
			holder.m_textReleast.setText(szType);
			return convertView;
		}
	}
	/**
	 * 接口返回数据成功      返回json数据  */
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) 
	{
		// Each array element is read as a string, parsed into a CmdPacket and dispatched through
		// OnC2SReceivedPacket. An element that throws is skipped, and the loop moves on to the
		// next one.
		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try 
			{
				String obj = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(obj);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) { }
		}
	}
	/**
	 * 接口返回数据失败    */
	@Override
	public void OnHttpRequestError(String szErrorMsg) 
	{
		// An error ends the loading state the same way a reply does, but no entries are added.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}
}
