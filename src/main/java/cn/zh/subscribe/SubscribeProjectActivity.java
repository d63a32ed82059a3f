/*
 * Builds a screen that lists policy types, the policies of the chosen type, and a search dialog,
 * and lets the user subscribe to or unsubscribe from each policy. Requests are built by
 * m_responseSuccess and added to the shared Volley queue. Each reply is turned into a CmdPacket
 * and routed by OnC2SReceivedPacket to a handler, which usually appends one item per packet and
 * refreshes an adapter. Subscription state is not stored here: each row reads the alert marks from
 * m_IMCImpl when it is drawn, so the add and delete handlers only redraw. The first policy type to
 * arrive triggers loading of its policy list.
 */
package cn.zh.subscribe;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsPolicy;
import cn.zh.data.ImsPolicyAlertMark;
import cn.zh.data.ImsPolicyType;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SubscribeProjectActivity extends BaseActivity implements IHttpRequest{

	/**
	 * The session id, request queue, packet builder and m_IMCImpl are all read through this
	 * application object.
	 */
	private MyApplication m_application; 
	private Button m_btnBack;
	private ListView m_listPolicyType;
	private ListView m_listPolicy;
	private ListView m_listSearchPolicy;
	private TextView m_textTitle;
	private TextView m_textSearch;
	private Dialog m_dialogSearchPolicy;
	private TextView m_textDialogSearch;
	private EditText m_editSearch;
	private RequestQueue m_queue;
	
	private MyPolicyTypeAdatper m_adapterPolicyType;
	private MyPolicyAdatper m_adapterPolicy;
	private MyPolicyAdatper m_adapterSearchPolicy;
	private List<ImsPolicyType> m_policyTypeData;
	/**
	 * These three lists are handed to the adapters by reference, so they must be changed in place
	 * and followed by notifyDataSetChanged, never reassigned.
	 */
	private List<ImsPolicy> m_policyData;
	private List<ImsPolicy> m_policySearchData;
	
	/**
	 * Row index of the highlighted type. It starts at 0 because the first type to arrive is the
	 * one whose list loads automatically.
	 */
	private int m_nSelPolicyType;
	private Window m_dialogWindow;
	/**
	 * Top of the activity's visible frame, measured each time the search dialog opens. DisplayAll
	 * subtracts it when the dialog is expanded.
	 */
	private int m_nStatusBarHeight;
	/**
	 * Height of the collapsed search dialog: 44dp converted to pixels, for example 132 px at a
	 * density of 3.
	 */
	private int m_nDialogHeader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_project);
        
        m_application = (MyApplication)getApplication(); 
        m_queue = m_application.getmRequestQueue();
        // Registers the activity with m_responseSuccess. onDestroy removes it again, so the two
        // calls must stay paired.
        m_application.m_responseSuccess.AddPacketNotifyListener(this);
        
        m_nSelPolicyType = 0;
        m_btnBack = (Button)findViewById(R.id.button_back);
        m_listPolicyType = (ListView)findViewById(R.id.list_policy_type);
        m_listPolicy = (ListView)findViewById(R.id.list_policy);
        m_textTitle = (TextView)findViewById(R.id.edit_text);
        m_textSearch = (TextView)findViewById(R.id.text_right);
        m_textTitle.setText("项目关注");
        m_textSearch.setVisibility(View.VISIBLE);
        m_textSearch.setText("搜索");
        
        m_policyTypeData = new ArrayList<ImsPolicyType>();
        m_policyData = new ArrayList<ImsPolicy>();
        m_policySearchData = new ArrayList<ImsPolicy>();
        m_adapterPolicyType = new MyPolicyTypeAdatper();
        m_adapterPolicy = new MyPolicyAdatper(m_policyData);
        m_adapterSearchPolicy = new MyPolicyAdatper(m_policySearchData);
        m_listPolicyType.setAdapter(m_adapterPolicyType);
        m_listPolicy.setAdapter(m_adapterPolicy);
        
        m_nDialogHeader = CMTool.dip2px(this, 44);
        m_listPolicyType.setOnItemClickListener(new OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Replies append one policy per packet, so the old type's rows are cleared first
				// to keep the two lists from mixing.
				m_policyData.clear();
				m_adapterPolicy.notifyDataSetChanged();
				ImsPolicyType imsPolicyType = m_policyTypeData.get(position);
				// The selection is stored before the type adapter is notified, so that getView
				// recolours the rows against the new index.
				m_nSelPolicyType = position;
				m_adapterPolicyType.notifyDataSetChanged();
				GetPolicyList(imsPolicyType);
			}
        });
        
        m_btnBack.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
        	
        });
        
        m_textSearch.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				// Each tap creates a new dialog, and the search fields then point at that newest
				// dialog's views.
				m_dialogSearchPolicy = new Dialog(SubscribeProjectActivity.this, R.style.myDialogTheme);
				m_dialogSearchPolicy.show();
				m_dialogSearchPolicy.setContentView(R.layout.activity_subscribe_search_policy);	
				m_listSearchPolicy = (ListView)m_dialogSearchPolicy.findViewById(R.id.list_policy);
				m_textDialogSearch = (TextView)m_dialogSearchPolicy.findViewById(R.id.text_right);
				m_editSearch = (EditText)m_dialogSearchPolicy.findViewById(R.id.edit_search);
				m_dialogSearchPolicy.setCanceledOnTouchOutside(true);
				
				// One search adapter is reused across dialogs, so earlier results are cleared to
				// make a reopened dialog start empty.
				if(m_policySearchData.size() > 0)
				{
					m_policySearchData.clear();
					m_adapterSearchPolicy.notifyDataSetChanged();
				}
				m_listSearchPolicy.setAdapter(m_adapterSearchPolicy);
				
				m_dialogWindow = m_dialogSearchPolicy.getWindow();
                LayoutParams lp = m_dialogWindow.getAttributes();  

                // Anchoring at top-left lets the full-width size set by DisplayAll start at the
                // screen's corner.
                m_dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);  

                m_dialogWindow.setAttributes(lp); 
                
                Rect frame = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                m_nStatusBarHeight = frame.top;
				
                // The dialog starts collapsed to the header height and is only expanded by
                // OnFetchSearchPolicyList when results arrive.
                m_dialogWindow.setAttributes(DisplayAll(false));
                m_textDialogSearch.setOnClickListener(new OnClickListener()
                {
					@Override
					public void onClick(View v) {
						String strKey = m_editSearch.getText().toString();
						// An empty key only shows a toast; no search is sent.
						if(strKey.equals(""))
							Toast.makeText(SubscribeProjectActivity.this, "查询条件不能为空", Toast.LENGTH_SHORT).show();
						else
						{
							// Results are appended one packet at a time, so the old ones are
							// dropped first. The list only redraws when a packet arrives.
							m_policySearchData.clear();
							m_application.m_IMCImpl.SearchPolicyList(strKey);
						}
					}
                });
			}
        });
        
        GetPolicyType();
	}
    
	/**
	 * The request is tagged so that onDestroy can cancel it if it is still pending.
	 */
	private void GetPolicyType() {
        String szSSID = m_application.m_szSessionId;
        JsonArrayRequest req = m_application.m_responseSuccess.getPolicyType(szSSID);
        req.setTag("policytype");
        m_queue.add(req);
	}
	
	private void GetPolicyList(ImsPolicyType imsPolicyType) {
        String szSSID = m_application.m_szSessionId;
        JsonArrayRequest req = m_application.m_responseSuccess.GetPolicyList(szSSID, imsPolicyType.m_szCentralID, imsPolicyType.m_szLocalID);
        req.setTag("policytlist");
        // Pending list requests are cancelled before the new one is added, so fast clicks on types
        // leave only the latest request in the queue.
        m_queue.cancelAll("policytlist");
        m_queue.add(req);
	}
	
	/**
	 * The server is told which policy to unsubscribe by the policy id held in the alert mark
	 * attached to the cancel button.
	 */
	private void DeletePolicyAlert(ImsPolicyAlertMark PolicyAlertMark) {
        String szSSID = m_application.m_szSessionId;
        JsonArrayRequest req = m_application.m_responseSuccess.DeletePolicyAlert(PolicyAlertMark.m_ImsPolicyAlert.m_ulPolicyID, szSSID);
        req.setTag("deletePolicy");
        m_queue.add(req);
	}
	
	/**
	 * Sends the policy title and its numeric id, converted to a string.
	 */
	private void AddPolicyAlert(ImsPolicy Policy) {
        String szSSID = m_application.m_szSessionId;
        JsonArrayRequest req = m_application.m_responseSuccess.AddPolicyAlert(szSSID, Policy.m_szTitle, String.valueOf(Policy.m_ulPolicyID));
        req.setTag("addpolicy");
        m_queue.add(req);
	}
	
	/**
	 * Copies the search dialog's current attributes and sizes them: full screen width, and either
	 * screen height minus m_nStatusBarHeight (for example 1920 − 75 = 1845) or the fixed header
	 * height. The dialog must already exist, and the caller applies the result.
	 */
	public LayoutParams DisplayAll(boolean bHeight)
	{
		Window dialogWindow = m_dialogSearchPolicy.getWindow();
        
        WindowManager m = getWindowManager();  
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用 
        LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值 

        p.width = d.getWidth(); // 宽度设置为屏幕 
        if(bHeight)
        	p.height = (d.getHeight() - m_nStatusBarHeight); // 高度设置为屏幕减去状态栏 
        else
        	p.height = m_nDialogHeader;
        
        return p;
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Every tag used by this screen is cancelled so that no reply is dispatched after
		// teardown, and then the listener registration is removed.
		m_queue.cancelAll("policytype");
		m_queue.cancelAll("policytlist");
		m_queue.cancelAll("deletePolicy");
		m_queue.cancelAll("addpolicy");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bRet;
    	// The hardware back key behaves like the back button, with the same slide-out animation.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
    	{
    		finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
    }
    
	/**
	 * Only XNS_IM packets are handled. Commands not matched below are ignored without notice.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if(szXNS.equals("XNS_IM"))
		{
			if(szCmd.equals("FETCH_POLICY_TYPE"))
			{
				OnFetchPolicyType(InCmdPacket);
			}
			else if(szCmd.equals("FETCH_POLICY_LIST"))
			{
				OnFetchPolicyList(InCmdPacket);
			}
			else if(szCmd.equals("ADD_POLICY_ALERT"))
			{
				OnAddPolicyAlert(InCmdPacket);
			}
			else if(szCmd.equals("DELETE_POLICY_ALERT"))
			{
				OnDeletePolicyAlert(InCmdPacket);
			}
			else if(szCmd.equals("FETCH_POLICY_ALERT_END"))
			{
				OnFetchPolicyAlertEnd(InCmdPacket);
			}
			else if(szCmd.equals("SEARCH_POLICY_LIST"))
			{
				OnFetchSearchPolicyList(InCmdPacket);
			}
		}
	}
	
	/**
	 * Each packet carries one type. The first one appended also loads its policy list, which
	 * matches m_nSelPolicyType starting at 0.
	 */
	private void OnFetchPolicyType(CmdPacket inCmdPacket)
	{
		ImsPolicyType imsPolicyType = new ImsPolicyType();
		m_application.m_IMCImpl.PopCmdPacketToImsPolicyType(inCmdPacket, imsPolicyType);
		m_policyTypeData.add(imsPolicyType);
		m_adapterPolicyType.notifyDataSetChanged();
		
		if(m_policyTypeData.size() == 1)
			GetPolicyList(imsPolicyType);
	}
	
	/**
	 * A ret of "empty" collapses the dialog, clears the results and shows a toast. Any other
	 * packet expands the dialog and appends one policy. m_dialogWindow is only set once the search
	 * dialog has been opened.
	 */
	private void OnFetchSearchPolicyList(CmdPacket inCmdPacket){
		
		if(inCmdPacket.GetAttrib("ret").equals("empty"))
		{
			m_dialogWindow.setAttributes(DisplayAll(false));
			m_policySearchData.clear();
			m_adapterSearchPolicy.notifyDataSetChanged();
			Toast.makeText(SubscribeProjectActivity.this, "未查询到", Toast.LENGTH_SHORT).show();
		}
		else
		{
			m_dialogWindow.setAttributes(DisplayAll(true));
			ImsPolicy imsPolicy = new ImsPolicy();
			m_application.m_IMCImpl.PopCmdPacketToImsPolicy(inCmdPacket, imsPolicy);
			m_policySearchData.add(imsPolicy);
			m_adapterSearchPolicy.notifyDataSetChanged();
		}
	}
	
	/**
	 * Each packet adds a single policy to the list of the currently selected type.
	 */
	private void OnFetchPolicyList(CmdPacket inCmdPacket){
		
		ImsPolicy imsPolicy = new ImsPolicy();
		m_application.m_IMCImpl.PopCmdPacketToImsPolicy(inCmdPacket, imsPolicy);
		m_policyData.add(imsPolicy);
		m_adapterPolicy.notifyDataSetChanged();
	}
	
	/**
	 * Row state comes from GetPolicyAlertMark, so redrawing both lists is enough to show the
	 * latest alert marks.
	 */
	private void OnFetchPolicyAlertEnd(CmdPacket inCmdPacket){
		m_adapterPolicy.notifyDataSetChanged();
		m_adapterSearchPolicy.notifyDataSetChanged();
	}
	
	private void OnAddPolicyAlert(CmdPacket inCmdPacket){

		m_adapterPolicy.notifyDataSetChanged();
		m_adapterSearchPolicy.notifyDataSetChanged();
	}
	
	private void OnDeletePolicyAlert(CmdPacket inCmdPacket){

		// "err_db" shows a failure toast and "ok" redraws both lists; any other ret value does
		// nothing.
		if(inCmdPacket.GetAttrib("ret").equals("err_db"))
			Toast.makeText(this, "取消订阅失败", Toast.LENGTH_SHORT).show();
		else if(inCmdPacket.GetAttrib("ret").equals("ok"))
		{
			m_adapterPolicy.notifyDataSetChanged();
			m_adapterSearchPolicy.notifyDataSetChanged();
		}
	}
	
    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray) {

 	   // Each array element is one serialized command. An exception on one element is swallowed,
 	   // so the remaining elements are still dispatched.
 	   for(int i = 0; i < jsonArray.length(); i++)
 	   {
 		   try {
 			    String szMsg = jsonArray.getString(i);  
		 		CmdPacket cmdPacket = new CmdPacket();   
		 		cmdPacket.SetString(szMsg);
		 	   
		 		OnC2SReceivedPacket(cmdPacket);
		       }catch (Exception e) {       
		       }
 	   }
    }
    
    @Override
    public void OnHttpRequestError(String szErrorMsg){
    	
    }
	
	/**
	 * Renders m_policyTypeData directly, without keeping its own copy.
	 */
	private class MyPolicyTypeAdatper extends BaseAdapter
	{

		@Override
		public int getCount() {
			return m_policyTypeData.size();
		}

		@Override
		public Object getItem(int position) {
			return m_policyTypeData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImsPolicyType imsPolicyType = m_policyTypeData.get(position);
			PolicyTypeHolder holder = null;
			if(convertView == null)
			{
				holder = new PolicyTypeHolder();
				// The row is inflated without a parent, and the holder is stored in its tag so
				// recycled rows skip the findViewById lookup.
				convertView = LayoutInflater.from(SubscribeProjectActivity.this).inflate(R.layout.view_policy_type_list, null);
				holder.m_textName = (TextView)convertView.findViewById(R.id.text_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (PolicyTypeHolder)convertView.getTag();
			}
			
			holder.m_textName.setText(imsPolicyType.m_szTypeName);
			
			// The selected type gets the title colour and all other rows are grey.
			if(position == m_nSelPolicyType)
				holder.m_textName.setTextColor(getResources().getColor(R.color.text_title));
			else
				holder.m_textName.setTextColor(Color.parseColor("#797A79"));
			return convertView;
		}
		private class PolicyTypeHolder
		{
			public TextView m_textName;
		}
		
	}
	
	/**
	 * Serves both the main policy list and the search results; which one depends on the list
	 * passed in.
	 */
	private class MyPolicyAdatper extends BaseAdapter
	{

		private List<ImsPolicy> m_policyList;
		public MyPolicyAdatper(List<ImsPolicy> policyList)
		{
			m_policyList = policyList;
		}
		
		@Override
		public int getCount() {
			return m_policyList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_policyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImsPolicy imsPolicy = m_policyList.get(position);
			PolicyViewHolder holder = null;
			if(convertView == null)
			{
				holder = new PolicyViewHolder();
				convertView = LayoutInflater.from(SubscribeProjectActivity.this).inflate(R.layout.view_policy_list, null);
				holder.m_textTitle = (TextView)convertView.findViewById(R.id.text_news);
				holder.m_btnSubscribe = (Button)convertView.findViewById(R.id.btn_subscribe);
				holder.m_btnCancel = (Button)convertView.findViewById(R.id.btn_cancel);
				convertView.setTag(holder);
			}
			else
			{
				holder = (PolicyViewHolder)convertView.getTag();
			}
			
			holder.m_textTitle.setText(imsPolicy.m_szTitle);
			// The policy is stored on the button itself because rows are recycled. The click
			// listener reads it back from the view rather than from the position.
			holder.m_btnSubscribe.setTag(imsPolicy);
			boolean bExist = false;
			
			// Every alert mark is scanned. If several match the same policy id, the last one ends
			// up on the cancel button's tag.
			List<ImsPolicyAlertMark> policyAlertList = m_application.m_IMCImpl.GetPolicyAlertMark();
			for (ImsPolicyAlertMark PolicyAlertMark : policyAlertList)
			{
				if(PolicyAlertMark.m_ImsPolicyAlert.m_ulPolicyID == imsPolicy.m_ulPolicyID)
				{
					bExist = true;
					holder.m_btnCancel.setTag(PolicyAlertMark);
				}
			}
			// A subscribed policy shows only the cancel button and uses the cancel colour;
			// otherwise only the subscribe button is shown.
			if(bExist)
			{
				holder.m_textTitle.setTextColor(getResources().getColor(R.color.policy_subscribe_cancel));
				holder.m_btnCancel.setVisibility(View.VISIBLE);
				holder.m_btnSubscribe.setVisibility(View.GONE);
			}
			else
			{
				holder.m_textTitle.setTextColor(getResources().getColor(R.color.body_text_color));
				holder.m_btnCancel.setVisibility(View.GONE);
				holder.m_btnSubscribe.setVisibility(View.VISIBLE);
			}
			
			// A fresh listener is attached on every bind. It relies only on the view's tag, so
			// recycling cannot point it at a stale policy.
			holder.m_btnSubscribe.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v) {
					ImsPolicy imsPolicy = (ImsPolicy)v.getTag();
					AddPolicyAlert(imsPolicy);
				}
				
			});
			
			// The tag used here is set only when a matching mark was found, and the button is only
			// visible in that case.
			holder.m_btnCancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					ImsPolicyAlertMark PolicyAlertMark = (ImsPolicyAlertMark)v.getTag();
					DeletePolicyAlert(PolicyAlertMark);
				}
				
			});
			return convertView;
		}
		
		private class PolicyViewHolder
		{
			public TextView m_textTitle; 
			public Button m_btnSubscribe;
			public Button m_btnCancel;
		}
	}
	

}
