/*
 * Shows a paged, pull-to-refresh list of supply-side technology entries, filtered by an industry
 * the user picks in a full-screen dialog. FetchTechnologyList queues a Volley request tagged
 * "supply" for the next row window. Each JSON array element that comes back is turned into a
 * CmdPacket and routed through OnC2SReceivedPacket to OnFetchTechnologyList, which appends entries
 * to m_dataSupply. The adapter and the click handler both read m_dataSupply, whose slot 0 is a
 * null placeholder drawn as a help row. The chosen industry is saved in SetMgr under
 * "technologysupply" and restored when the page first becomes visible.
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
import android.widget.LinearLayout;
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

public class TechnologySupplyFragment extends Fragment implements
		IHttpRequest, ReFlashListView.IReflashListener {
	private ReFlashListView m_List;
	private MyAdapter m_adapter;

	/**
	 * Offset of the next row to request; FetchTechnologyList advances it as soon as a request is
	 * built, not when the answer arrives.
	 */
	private int m_nStartRow = 0;
	/**
	 * Page size for each request; a refresh or first load starts again from row 0 with 8 rows.
	 */
	private int m_nRowCount = 8;

	private MyApplication m_application;

	/**
	 * An empty value means no industry filter, shown to the user as "全部".
	 */
	private String m_szIndustry = "";

	private TextView m_textSelect;
	private EditText m_editScreening;

	private String m_szTime;

	
	private RequestQueue m_queue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_application = (MyApplication) getActivity().getApplication();

		if(m_dataSupply == null){
			m_dataSupply = new ArrayList<ImsTechnologyInfo>();
		}
		m_adapter = new MyAdapter(getActivity());
		
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        m_szTime = format.format(curDate);
	}

	private List<ImsTechnologyInfo> m_dataSupply;
	
	private ProgressWheel m_progressWheel;
	private TextView m_textLoad;
	private ImageView m_imageLogo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_list,
				container, false);
		
		m_List = (ReFlashListView) view.findViewById(R.id.list_news);
		m_textSelect = (TextView) view.findViewById(R.id.text_select);
		m_editScreening = (EditText) view.findViewById(R.id.edit_region);
		
		m_progressWheel = (ProgressWheel) view.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView) view.findViewById(R.id.text_load);
		m_imageLogo = (ImageView) view.findViewById(R.id.image_logo);
		
		// Once a first response or error has arrived, a recreated view skips the loading animation
		// and hides the loading views straight away.
		if(!m_bRunning){
			m_progressWheel.resetCount();
			m_progressWheel.spin();
		}else{
			m_progressWheel.setVisibility(View.GONE);
			m_textLoad.setVisibility(View.GONE);
			m_imageLogo.setVisibility(View.GONE);
		}
				
		// The application registers this fragment for packet callbacks, and onDestroyView removes
		// it again.
		m_queue = m_application.getmRequestQueue();
		
		//注册 包处理回调 listener
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_List.ReflashTime(m_szTime);
		m_List.SetInterface(this);
		
		m_List.setAdapter(m_adapter);
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// 列表有一个表头，第一条数据是帮助项
				int index = position - 1;
				// The list header takes position 0, so position 1 maps to slot 0, the help
				// placeholder, and opens the help screen.
				if(index==0){
					Intent intent = new Intent(getActivity(), TechnologyHelpActivity.class);
					startActivity(intent);
				}else{
					// Position 3, for example, reads slot 2, which is the second real entry after
					// the placeholder.
					ImsTechnologyInfo imsTechnologyInfo = m_dataSupply.get(position - 1);
					Intent intent = new Intent(getActivity(), TechnologyViewActivity.class);
					intent.putExtra("technologyid", imsTechnologyInfo.m_szTechnologyID);
					intent.putExtra("technologytype","supply");
					startActivity(intent);	
				}
				// The transition is set on the parent activity, so this fragment is expected to
				// live in an activity that has a parent.
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});		
		
		m_textSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TechnologySelectDialog m_dialogSelect = 
						new TechnologySelectDialog(getActivity(), R.style.myDialogTheme, m_application){
							@Override
							public void SelectType(String szIndustry) {
								// A null or empty choice clears the filter; the choice is saved
								// and the list reloads from row 0.
								m_szIndustry = szIndustry;
								if(m_szIndustry != null && !m_szIndustry.equals("")){
									m_editScreening.setText(m_szIndustry);
								}else{
									m_editScreening.setText("全部");
								}
								SetMgr.PutString("technologysupply", m_szIndustry);
								RefreshTechnologyList();
								super.SelectType(szIndustry);
							}
						};
						
				m_dialogSelect.show();
				
				m_dialogSelect.setCanceledOnTouchOutside(true);
			    
				//获得window窗口的属性
				Window m_dialogWindow = m_dialogSelect.getWindow();
				WindowManager.LayoutParams lp = m_dialogWindow.getAttributes();
				
				//设置窗口位置
				m_dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
				m_dialogWindow.setAttributes(lp);
			 
				
				//获取符状态栏高度
		        Rect frame = new Rect();
                // frame.top of the visible display frame is used as the status bar height.
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                int m_nStatusBarHeight = frame.top;
				
                Window dialogWindow = m_dialogSelect.getWindow();
                WindowManager m = getActivity().getWindowManager();
		        Display d = m.getDefaultDisplay();
		        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes();

		        // The dialog fills the full display width and the height below the status bar,
		        // less 48 dp. On a 1920-pixel display with frame.top at 72 and dip2px returning
		        // 144, the height is 1704.
		        p.width = d.getWidth();
		        int height = d.getHeight();
		        height -= m_nStatusBarHeight;
		        height -= CMTool.dip2px(getActivity(), 48.0f);
		        
		        p.height = height ;
		        dialogWindow.setAttributes(p);
		        m_dialogSelect.getWindow().setWindowAnimations(R.style.AnimTop);
			}
		});

		return view;
	}
	
	private boolean m_bRunning = false;
	/**
	 * Message 0 does the first load: it restores the saved filter, resets paging, drops any
	 * pending "supply" requests and fetches the first page.
	 */
	Handler m_Handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				
				m_nStartRow = 0;
				m_nRowCount = 8;
				if(m_dataSupply == null){
					m_dataSupply = new ArrayList<ImsTechnologyInfo>();
				}
				m_szIndustry = SetMgr.GetString("technologysupply", "");
				if(m_szIndustry != null && !m_szIndustry.equals("")){
					m_editScreening.setText(m_szIndustry);
				}else{
					m_editScreening.setText("全部");
				}

				// Cancelling first keeps an older in-flight page from being appended after this
				// fresh request.
				m_queue.cancelAll("supply");
				FetchTechnologyList();
				m_List.setAdapter(m_adapter);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
		
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
            // The first load is triggered only while the list is empty, so switching back to this
            // page does not reload data that is already shown.
            if(m_dataSupply == null || m_dataSupply.size() == 0){
    			m_Handler.obtainMessage(0).sendToTarget();
            }
		}
		super.setUserVisibleHint(isVisibleToUser);
	}	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending tagged requests are dropped so their answers do not reach views that no longer
		// exist.
		m_queue.cancelAll("supply");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket){
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// Packets with any other namespace or command are ignored.
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_TECHNOLOGY_LIST")){
				OnFetchTechnologyList(InCmdPacket);
			}
		}
	}
		
	private void OnFetchTechnologyList(CmdPacket InCmdPacket){
		 		
		// Both this method and OnHttpRequestError stop the spinner, so one answer of any kind ends
		// the loading state.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		
		String szRet = InCmdPacket.GetAttrib("ret");
		String szType = InCmdPacket.GetAttrib("type");
		// An "empty" result hides the loading views but adds nothing, so the list stays as it is.
		if(szRet.equals("empty"))return;
				
		// Only packets whose type contains "_CG_" become list entries.
		if(szType.contains("_CG_")){
			
			if(m_dataSupply != null && m_dataSupply.size()==0){
				// A null placeholder goes in slot 0 before the first entry so the help row sits at
				// list position 1. It is added only when the list is empty, so after
				// RefreshTechnologyList clears the list, the next packet puts it back.
				m_dataSupply.add(0,null);
			}
			ImsTechnologyInfo imsTechnologyInfo = new ImsTechnologyInfo();
			m_application.m_IMCImpl.PopCmdPacketToImsTechnologyInfo(InCmdPacket, imsTechnologyInfo);
			m_dataSupply.add(imsTechnologyInfo);										
			m_adapter.notifyDataSetChanged();
		}
	}
	
	private void RefreshTechnologyList() {
		m_nStartRow = 0;

		// Clearing the list lets the next packet put the help placeholder back in slot 0.
		m_dataSupply.clear();
		m_adapter.notifyDataSetChanged();

		FetchTechnologyList();
	}

	private void FetchTechnologyList() {
		JsonArrayRequest request = m_application.m_responseSuccess.GetTechnologyList(m_nStartRow, m_nRowCount, "cg", m_szIndustry);

		// Pages move forward by the page size, so successive calls ask for rows 0, 8, 16 and so
		// on.
		m_nStartRow += m_nRowCount;
		request.setTag("supply");
		m_queue.add(request);
	}

	@Override
	public void onReflash() {
		// The refresh runs after 500 ms. The header is marked complete as soon as the request is
		// queued, not when data arrives.
		Handler handler = new Handler();		
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				RefreshTechnologyList();
				
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		        m_szTime = format.format(curDate);
				
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);
				
			}			
			
		},500);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();		
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				// Each load-more call appends the next page, because m_nStartRow was already moved
				// forward by the last fetch.
				FetchTechnologyList();
				
				m_List.LoadMoreComplete();
			}			
			
		},500);
	}	
	
	private class MyAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		ViewHolder holder = null;
		AsyncImageLoader imageLoader;
		public MyAdapter(Context context){
			inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			imageLoader = new AsyncImageLoader(context);
		}
		@Override
		public int getCount() {
			// The count includes the null placeholder in slot 0, so one real entry gives a count
			// of 2.
			return m_dataSupply.size();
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
			// Adapter position 0 is the help row, because the list header is not part of the
			// adapter.
			holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						getActivity()).inflate(R.layout.list_technology_item, null);
				holder.m_layoutNews = (LinearLayout) convertView.findViewById(R.id.layout_news);
				holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
				holder.m_textContent = (TextView) convertView.findViewById(R.id.text_content);
				holder.m_textRecommend = (ImageView) convertView.findViewById(R.id.image_recommend);
				holder.m_textReleast = (TextView) convertView.findViewById(R.id.text_release);
				holder.m_imageDetail = (ImageView) convertView.findViewById(R.id.image_detail);
				holder.m_imageTchenologyHelp = (ImageView) convertView.findViewById(R.id.image_technology_help);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Slot 0 holds null, so it must never be read as an entry; it only shows the help
			// image.
			if(position==0){
				holder.m_layoutNews.setVisibility(View.GONE);
				holder.m_imageTchenologyHelp.setVisibility(View.VISIBLE);
				holder.m_imageTchenologyHelp.setImageResource(R.drawable.technology_help_news);
			}else{
				// A recycled row drops the help image before it is reused for an entry.
				holder.m_imageTchenologyHelp.setImageBitmap(null);
				holder.m_layoutNews.setVisibility(View.VISIBLE);
				holder.m_imageTchenologyHelp.setVisibility(View.GONE);
				
				ImsTechnologyInfo imsTechnologyInfo = m_dataSupply.get(position);
				holder.m_textName.setText(imsTechnologyInfo.m_szTitle.replace("\r", "").replace("\n", ""));
	
				String szPic = imsTechnologyInfo.m_szPic.trim();
				// A picture is shown only if the trimmed field is neither empty nor the fixed
				// address treated as meaning no picture. Otherwise the brief text is shown.
				if(!"http://www.portal.example".equals(szPic)&&!"".equals(szPic)){
					holder.m_textContent.setVisibility(View.GONE);
					holder.m_imageDetail.setVisibility(View.VISIBLE);
					
					// The picture address is passed through the portal proxy as its "u" parameter.
					String szSrcPic = "http://web.portal.example/Proxy.ashx?u=" + szPic;
					holder.m_imageDetail.setTag(szSrcPic);
					// The loading image is set first, so a recycled row never keeps the previous
					// row's picture while this one loads.
					holder.m_imageDetail.setImageResource(R.drawable.image_load);
					if (!TextUtils.isEmpty(szSrcPic)) {
						// If loadImage returns a bitmap right away it is shown; otherwise the
						// loading image stays.
						Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
			            if (bitmap != null) {
			            	holder.m_imageDetail.setImageBitmap(bitmap);
			            }
					}		
					
				}else{
					holder.m_imageDetail.setVisibility(View.GONE);
					holder.m_textContent.setVisibility(View.VISIBLE);
					
					
					// Line breaks and every space are removed from the brief so it shows as one
					// compact line.
					holder.m_textContent.setText(imsTechnologyInfo.m_szBrief.trim().replace("\n", "").replace(" ", ""));
				}				
				
				// Only a recommend value of exactly 1 gets the recommended badge.
				if(imsTechnologyInfo.m_ulRecommend == 1L){
					holder.m_textRecommend.setBackgroundDrawable(getResources().getDrawable(R.drawable.recommend));
				}else{
					holder.m_textRecommend.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_recommend));
				}
	
				// The release line combines the formatted creation time with the entry's industry.
				String szType = String.format("%s 行业：%s", CMTool.getNewsFormatedTime(imsTechnologyInfo.m_ulCreateTime),imsTechnologyInfo.m_szIndustry);
				holder.m_textReleast.setText(szType);
			}	
			return convertView;
		}

		/**
		 * Caches the row's child views in the row tag so findViewById runs only when a row is
		 * first inflated.
		 */
		private class ViewHolder{
			public ImageView m_textRecommend,m_imageDetail,m_imageTchenologyHelp;
			public TextView m_textName,m_textContent,m_textReleast;
			public LinearLayout m_layoutNews;
		}
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each element is parsed and routed separately; an element that throws is skipped and the
		// loop goes on.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String szPacketString = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(szPacketString);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		// An error ends the loading state just as a response does, so the spinner does not run
		// forever; the list is left unchanged.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}
}
