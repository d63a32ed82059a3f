/*
 * Shows two lists: the user's followed projects under "我的关注" and recommended projects under
 * "推荐关注". From those lists the user can open a project, follow one, or unfollow one with a long
 * press. onResume picks the logged-in or login-prompt layout and sends tagged Volley requests
 * built by the application's m_responseSuccess helper. JSON replies reach OnHttpRequestSuccess,
 * which turns each array element into a CmdPacket and routes it by command through
 * OnC2SReceivedPacket. The handlers edit m_policyList and m_recommendPolicyList, which both
 * adapters read live, and then the lists are redrawn. The listener registration made in
 * onCreateView is undone in onDestroy, which also cancels every request tag used here.
 */
package cn.zh.subscribe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsPolicy;
import cn.zh.data.ImsPolicyAlert;
import cn.zh.data.ImsPolicyAlertMark;
import cn.zh.main.Login;
import cn.zh.view.ListViewUtil;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements IHttpRequest so it can be registered with m_responseSuccess; every network reply and
 * error for this screen arrives through the two callbacks at the end of the class.
 */
public class SubscribeProjectListFragment extends Fragment implements IHttpRequest
{
	private MyApplication m_application;
	/**
	 * Set to "更新于 " plus the current time each time SetSubscribeProject rebuilds the followed-list
	 * adapter.
	 */
	private String m_szTime;
	
	private Button m_btnAdd;
	private Button m_btnBack;
	private MyPolicyViewAdapter m_adapter;
	private MyRecommendProjectAdapter m_adapterRecommend;
	private ListView m_listSubscribeProject;
	private ListView m_listSubscribeRecommend;
	/**
	 * When logged in, this holds the list returned by m_IMCImpl.GetPolicyAlertMark(). When logged
	 * out, it is a fresh empty list so the "我的关注" adapter has no rows.
	 */
	private List<ImsPolicyAlertMark> m_policyList;
	/**
	 * Created once in onCreateView and cleared before each recommendation request. Each
	 * RECOMMEND_POLICY_ALERT packet then appends one entry.
	 */
	private List<ImsPolicy> m_recommendPolicyList;
	private RequestQueue m_queue;
	private LinearLayout m_layoutUnlogin;
	private Button m_btnLogin;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
	{
		// Inflated without a parent, so the header and list views below belong only to this
		// returned view.
		View view = inflater.inflate(R.layout.activity_subscribe_list, null);
		
		m_btnBack = (Button)view.findViewById(R.id.button_back);
		m_btnAdd = (Button)view.findViewById(R.id.button_add);
		m_listSubscribeProject = (ListView)view.findViewById(R.id.list_subscribe);
		m_listSubscribeRecommend = (ListView)view.findViewById(R.id.list_subscribe_recommend);
		m_layoutUnlogin = (LinearLayout)view.findViewById(R.id.layout_unlogin);
		m_btnLogin = (Button)view.findViewById(R.id.button_login);
		
		// Must exist before the recommend adapter is attached, because that adapter's getCount
		// reads this list immediately.
		m_recommendPolicyList = new ArrayList<ImsPolicy>();
		
		m_application = (MyApplication)this.getActivity().getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registers this fragment for reply packets. The matching removal in onDestroy stops
		// replies from reaching a destroyed view.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		View viewMySubscribe = LayoutInflater.from(getActivity()).inflate(R.layout.list_subscribe_header, null);
		((TextView)viewMySubscribe.findViewById(R.id.text_subscribe_name)).setText("我的关注");
		// The header takes position 0 in each list, so the click handlers ignore position 0 and
		// subtract 1. For example, tapping list position 1 selects adapter item 0.
		m_listSubscribeProject.addHeaderView(viewMySubscribe);
		
		View viewRecommend = LayoutInflater.from(getActivity()).inflate(R.layout.list_subscribe_header, null);
		((TextView)viewRecommend.findViewById(R.id.text_subscribe_name)).setText("推荐关注");
		m_listSubscribeRecommend.addHeaderView(viewRecommend);
		
		m_adapterRecommend = new MyRecommendProjectAdapter();
		m_listSubscribeRecommend.setAdapter(m_adapterRecommend);
		// The same height call is repeated after every data change below, so each list's height
		// tracks its current rows.
		ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeRecommend);
		
		m_btnLogin.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("mark", "login");
				startActivity(intent);
				// The slide animation is applied to the parent activity that hosts this fragment's
				// activity.
				SubscribeProjectListFragment.this.getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		return view;
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling all four tags drops in-flight replies, so their handlers never touch this
		// fragment's views after it is destroyed.
		m_queue.cancelAll("projectalert");
		m_queue.cancelAll("projectrecommend");
		m_queue.cancelAll("deletePolicy");
		m_queue.cancelAll("addpolicy");
		
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	@Override
	public void onResume()
	{
		if(m_application.IsLogin())
		{
			// Uses the cached alerts first and asks the server only when the cache is empty. The
			// refresh that follows draws the cached rows at once and requests recommendations.
			m_policyList = m_application.m_IMCImpl.GetPolicyAlertMark();
			m_layoutUnlogin.setVisibility(View.GONE);
			m_listSubscribeProject.setVisibility(View.VISIBLE);
			SetSubscribeProject();
			if(m_policyList.size() == 0)
			{
				GetMyProjectAlert();
			}
			RefreshSubscribeProjectList();
		}
		else
		{
			m_layoutUnlogin.setVisibility(View.VISIBLE);
			m_listSubscribeProject.setVisibility(View.GONE);
			// A new empty list replaces the cached one here, so no followed rows show while logged
			// out.
			m_policyList = new ArrayList<ImsPolicyAlertMark>();
			SetSubscribeProject();
			// Because the list was just cleared, the size check always passes and recommendations
			// are requested on every logged-out resume.
			m_recommendPolicyList.clear();
			if(m_recommendPolicyList.size() == 0)
			{
				GetPolicyRecommend();
			}
		}
		super.onResume();
	}
	
	private void SetSubscribeProject()
	{
		// A new adapter and fresh click listeners are set on every resume. The adapter reads
		// m_policyList at draw time, so onResume assigns that field before calling here.
		m_adapter = new MyPolicyViewAdapter();
		SimpleDateFormat sDateFormat    =   new    SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");    
		Date date   =   new   Date(System .currentTimeMillis());
		m_szTime = sDateFormat.format(date);
		m_listSubscribeProject.setAdapter(m_adapter);
		ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeProject);
		
		m_btnBack.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) 
			{
				SubscribeProjectListFragment.this.getActivity().finish();
				SubscribeProjectListFragment.this.getActivity().getParent().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnAdd.setOnClickListener(new OnClickListener(){
			public void onClick(View v) 
			{
				Intent intent = m_application.IsLogin() ? new Intent(getActivity(), SubscribeProjectActivity.class)
						: new Intent(getActivity(), Login.class).putExtra("mark", "login");
				SubscribeProjectListFragment.this.getActivity().startActivity(intent);
				SubscribeProjectListFragment.this.getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_listSubscribeProject.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position == 0)
				{
					return ;
				}
				
				// The item is looked up from the adapter using the header-adjusted index.
				ImsPolicyAlertMark imsPolicyAlert = (ImsPolicyAlertMark)m_adapter.getItem(position-1);
			
				Intent intent = new Intent(getActivity(),SubscribeProjectListActivity.class);
				intent.putExtra("policyid", imsPolicyAlert.m_ImsPolicyAlert.m_ulPolicyID);
				intent.putExtra("title", "项目关注");
				// The match count is put into the intent before the reset below, so the opened
				// screen still gets the old value (for example 5) while this list drops to 0.
				intent.putExtra("matchnum", imsPolicyAlert.m_ImsPolicyAlert.m_ulMatchNum);
				
				// When the alert has unseen matches, the count is zeroed on the entry with the
				// same m_ulID and saved through UpdatePolicyAlertMatchNum. When the user returns,
				// the row then loses its "新增" badge and highlighted background.
				if(imsPolicyAlert.m_ImsPolicyAlert.m_ulMatchNum > 0)
				{
					for(ImsPolicyAlertMark imsPolicyAlertTemp : m_policyList)
					{
						if(imsPolicyAlertTemp.m_ImsPolicyAlert.m_ulID == imsPolicyAlert.m_ImsPolicyAlert.m_ulID)
						{
							imsPolicyAlertTemp.m_ImsPolicyAlert.m_ulMatchNum = 0;
							break;
						}
					}
					m_application.m_IMCImpl.UpdatePolicyAlertMatchNum(imsPolicyAlert.m_ImsPolicyAlert.m_ulID);
				}
				SubscribeProjectListFragment.this.getActivity().startActivity(intent);
				SubscribeProjectListFragment.this.getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_listSubscribeProject.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) 
			{
				if(position == 0)
				{
					// Returning true consumes the long press, so no ordinary item click follows
					// it, even on the header.
					return true;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("删除订阅");
				builder.setMessage("删除该条关注？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, int arg1) 
					{
						// The final position captured from the long press is resolved only when
						// the user confirms the dialog.
						ImsPolicyAlertMark ImsPolicyAlert = (ImsPolicyAlertMark) m_adapter.getItem(position - 1);
						// This only sends the request. The row disappears when the
						// DELETE_POLICY_ALERT reply reaches OnDeletePolicyAlert.
						DeletePolicyAlert(ImsPolicyAlert);
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create();
				builder.show();
				
				return true;
			}});
		
		m_listSubscribeRecommend.setOnItemClickListener(new ListView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(position == 0)
				{
					return ;
				}
				
				// Recommendations open the same detail screen as followed projects, but without a
				// matchnum extra.
				ImsPolicy iamsPolicy = (ImsPolicy)m_adapterRecommend.getItem(position - 1);
			
				Intent intent = new Intent(getActivity(),SubscribeProjectListActivity.class);
				intent.putExtra("policyid", iamsPolicy.m_ulPolicyID);
				intent.putExtra("title", "项目关注");
				getActivity().startActivity(intent);
				SubscribeProjectListFragment.this.getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	public void GetMyProjectAlert()
	{
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetMyProjectAlert(szSSID);
		// Tagged so onDestroy can cancel it. Its reply packets are handled by OnFetchPolicyAlert
		// and OnFetchPolicyAlertEnd.
		jsonArrayRequest.setTag("projectalert");
		m_queue.add(jsonArrayRequest);
	}
	
	public void GetPolicyRecommend()
	{
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetProjectRecommend();
		jsonArrayRequest.setTag("projectrecommend");
		// Any earlier recommendation request still in flight is cancelled first. Otherwise two
		// replies would each append packets and the recommended list would show every project
		// twice.
		m_queue.cancelAll("projectrecommend");
		m_queue.add(jsonArrayRequest);
	}
	
	private void DeletePolicyAlert(ImsPolicyAlertMark ImsPolicyAlert)
	{
		String szSSID = m_application.m_szSessionId;
		// The server is asked to delete by policy id, the same key OnDeletePolicyAlert matches
		// when the reply comes back.
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.DeletePolicyAlert(ImsPolicyAlert.m_ImsPolicyAlert.m_ulPolicyID, szSSID);
		jsonArrayRequest.setTag("deletePolicy");
		m_queue.add(jsonArrayRequest);
	}
	
	private void AddPolicyAlert(ImsPolicy ImsPolicy)
	{
		String szSSID = m_application.m_szSessionId;
		// The numeric policy id is sent as its decimal string.
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.AddPolicyAlert(szSSID, ImsPolicy.m_szTitle, ImsPolicy.m_ulPolicyID + "");
		jsonArrayRequest.setTag("addpolicy");
		m_queue.add(jsonArrayRequest);
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// Only packets in the "XNS_IM" namespace are handled. Other namespaces and unknown
		// commands fall through and are ignored.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_IM"))
		{
			if (szCmd.equals("DELETE_POLICY_ALERT"))
			{
				OnDeletePolicyAlert(InCmdPacket);
			}
			else if (szCmd.equals("FETCH_POLICY_ALERT_END"))
			{
				OnFetchPolicyAlertEnd(InCmdPacket);
			}
			else if(szCmd.equals("ADD_POLICY_ALERT"))
			{
				OnAddPolicyAlert(InCmdPacket);
			}
			else if(szCmd.equals("RECOMMEND_POLICY_ALERT"))
			{
				OnRecommendPolicyAlert(InCmdPacket);
			}
			else if(szCmd.equals("FETCH_POLICY_ALERT"))
			{
				OnFetchPolicyAlert(InCmdPacket);
			}
		}
	}
	
	/**
	 * The server marks the end of a fetch with this command, so the list is redrawn once after all
	 * the individual FETCH_POLICY_ALERT packets have been merged.
	 */
	private void OnFetchPolicyAlertEnd(CmdPacket inCmdPacket)
	{
		RefreshSubscribeProjectList();
	}
	
	private void OnDeletePolicyAlert(CmdPacket InCmdPacket)
	{
		// Entries are matched on m_ulPolicyID, not on the row id m_ulID.
		long ulDeleteID = InCmdPacket.GetAttribUL("policyid");
		
		for(ImsPolicyAlertMark imsPolicyAlert : m_policyList)
		{
			if(imsPolicyAlert.m_ImsPolicyAlert.m_ulPolicyID == ulDeleteID)
			{
				m_policyList.remove(imsPolicyAlert);
				// Stopping right after the removal keeps the for-each loop from advancing over a
				// list that has just changed.
				break;
			}
		}
		RefreshSubscribeProjectList();
	}
	
	/**
	 * The reply triggers only a refresh. The new follow appears in the list once a later fetch
	 * brings it in.
	 */
	private void OnAddPolicyAlert(CmdPacket inCmdPacket)
	{
		RefreshSubscribeProjectList();
	}
	
	private void OnRecommendPolicyAlert(CmdPacket inCmdPacket)
	{
		// Each packet carries one recommendation. It is appended first and then filtered against
		// what the user already follows.
		ImsPolicy imsPolicy = new ImsPolicy();
		m_application.m_IMCImpl.PopCmdPacketToImsPolicy(inCmdPacket, imsPolicy);
		m_recommendPolicyList.add(imsPolicy);
		
		// drop recommendations the user already follows
		for(ImsPolicyAlertMark imsPolicyAlert : m_application.m_IMCImpl.GetPolicyAlertMark())
		{
			// For each followed alert, the first recommendation with the same policy id is removed
			// and the inner loop exits. For example, followed policy 7 turns recommendations [3,
			// 7] into [3].
			for(ImsPolicy iamsPolicyTemp : m_recommendPolicyList)
			{
				if(imsPolicyAlert.m_ImsPolicyAlert.m_ulPolicyID == iamsPolicyTemp.m_ulPolicyID)
				{
					m_recommendPolicyList.remove(iamsPolicyTemp);
					break;
				}
			}
		}
	}
	
	/**
	 * Checks the cached follows by policy id before sending. A duplicate shows a notice instead of
	 * sending a second add request.
	 */
	private void CheckAndAddPolicyAlert(ImsPolicy imsPolicy)
	{
		for(ImsPolicyAlertMark imsPolicyAlert : m_application.m_IMCImpl.GetPolicyAlertMark())
		{
			if(imsPolicyAlert.m_ImsPolicyAlert.m_ulPolicyID == imsPolicy.m_ulPolicyID)
			{
				UNSubScribeAlertDialog();
				return;
			}
		}
		AddPolicyAlert(imsPolicy);
	}
	
	public void UNSubScribeAlertDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("已经关注了该项目");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
		// Not cancelable, so the notice can only be closed with its confirm button, whose handler
		// does nothing beyond the dialog's own dismissal.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	private void OnFetchPolicyAlert(CmdPacket InCmdPacket)
	{
		// Packets are merged by row id: an existing entry with this m_ulID is updated in place,
		// otherwise a new entry is appended.
		long ulID = InCmdPacket.GetAttribUL("id");
		
		ImsPolicyAlertMark imsPolicyAlert = null;
		// The loop has no break, so if several entries share the id, the last one is the one
		// updated.
		for(ImsPolicyAlertMark imsPolicyAlertMark : m_policyList)
		{
			if(imsPolicyAlertMark.m_ImsPolicyAlert.m_ulID == ulID)
			{
				imsPolicyAlert = imsPolicyAlertMark;
			}
		}
		
		if(imsPolicyAlert == null)
		{
			imsPolicyAlert = new ImsPolicyAlertMark();
			m_policyList.add(imsPolicyAlert);
		}
		
		// The packet's fields are copied into the entry's m_ImsPolicyAlert. The list is then
		// re-sorted after every packet using ImsPolicyAlertComparator's order.
		m_application.m_IMCImpl.PopCmdPacketToImsPolicyAlert(InCmdPacket, imsPolicyAlert.m_ImsPolicyAlert);
		ImsPolicyAlertComparator comparator = new ImsPolicyAlertComparator();
		Collections.sort(m_policyList, comparator);
	}
	
	private void RefreshSubscribeProjectList()
	{
		// Clearing first makes the size check always true, so every refresh re-requests
		// recommendations and their reply refills this list.
		m_recommendPolicyList.clear();
		if(m_recommendPolicyList.size() == 0)
		{
			GetPolicyRecommend();
		}
		
		if(m_recommendPolicyList.size() > 0)
		{
			for(ImsPolicy imsPolicy : m_recommendPolicyList)
			{
				for(ImsPolicyAlertMark imsPolicyAlert : m_application.m_IMCImpl.GetPolicyAlertMark())
				{
					if(imsPolicyAlert.m_ImsPolicyAlert.m_ulPolicyID == imsPolicy.m_ulPolicyID)
					{
						m_recommendPolicyList.remove(imsPolicyAlert);
					}
				}
			}
		}
		
		// Both adapters are notified and the followed list's height is recomputed so its new row
		// count shows.
		m_adapter.notifyDataSetChanged();
		m_adapterRecommend.notifyDataSetChanged();
		ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeProject);
	}
	
	/**
	 * Rows for the followed projects, read straight from m_policyList on each call, so any change
	 * to that list appears on the next notify.
	 */
	private class MyPolicyViewAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return m_policyList.size();
		}

		public Object getItem(int position) 
		{
			return m_policyList.get(position);
		}

		public long getItemId(int position) 
		{
			// The row position doubles as its id, because the entries expose no id the adapter
			// uses.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.newsalert_list_item,null);
				
				holder.m_textPlace = (TextView)convertView.findViewById(R.id.text_place);
				holder.m_textRegion = (TextView)convertView.findViewById(R.id.text_region);
				holder.m_textClass = (TextView)convertView.findViewById(R.id.text_class);
				holder.m_textNum = (TextView)convertView.findViewById(R.id.text_num);
				holder.m_layoutNum = (LinearLayout)convertView.findViewById(R.id.layout_num);
				holder.m_textStatus = (TextView)convertView.findViewById(R.id.text_status);
				holder.m_cbDelete = (CheckBox)convertView.findViewById(R.id.cb_delete);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The listener is set again on every bind because views are recycled. The captured
			// position means a check writes m_bSelected on the item now shown in this row.
			holder.m_cbDelete.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton arg0, boolean bIsChecked)
				{
					if(bIsChecked)
					{
						m_policyList.get(position).m_bSelected = true;
					}
					else
					{
						m_policyList.get(position).m_bSelected = false;
					}
				}
			});
			holder.m_textStatus.setText("已关注");
			
			ImsPolicyAlert itemPolicyAlert = m_policyList.get(position).m_ImsPolicyAlert;
			// Rows with unseen matches get the "new" selector background. Rows with a count of 0
			// get the plain one.
			convertView.setBackgroundDrawable(itemPolicyAlert.m_ulMatchNum == 0 ? getResources().getDrawable(R.drawable.selector_shape_round_sharp_no_border) : getResources().getDrawable(R.drawable.selector_subscribe_new));
			
			holder.m_textPlace.setText(itemPolicyAlert.m_szTitle);
			holder.m_textRegion.setVisibility(View.GONE);
			// The class text view shows the alert's add time formatted by CMTool.
			holder.m_textClass.setText(CMTool.getFormatedTime(itemPolicyAlert.m_ulAddTime));
			// The badge is shown only for a nonzero count. For example, m_ulMatchNum 3 shows
			// "新增3条", while 0 hides the badge.
			holder.m_layoutNum.setVisibility(itemPolicyAlert.m_ulMatchNum == 0 ? View.GONE : View.VISIBLE);
			holder.m_textNum.setText(String.format("新增%d条", itemPolicyAlert.m_ulMatchNum));
			
			return convertView;
		}
		
		public final class ViewHolder
		{
			public TextView m_textPlace;
			public TextView m_textRegion;
			public TextView m_textClass;
			public TextView m_textNum;
			public LinearLayout m_layoutNum;
			public CheckBox m_cbDelete;
			public TextView m_textStatus;
		}
	}
	
	/**
	 * Rows for recommended projects, each with an add button.
	 */
	private class MyRecommendProjectAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return m_recommendPolicyList.size();
		}
		
		public Object getItem(int position)
		{
			return m_recommendPolicyList.get(position);
		}
		
		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.newsalert_recommend_list_item,null);
				
				holder.m_textPlace = (TextView)convertView.findViewById(R.id.text_place);
				holder.m_btnAdd = (Button)convertView.findViewById(R.id.button_add);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Captured as final so the click listener set below uses this row's current project
			// even after the view is recycled.
			final ImsPolicy newsAlert = m_recommendPolicyList.get(position);
			holder.m_textPlace.setText(newsAlert.m_szTitle);
			
			holder.m_btnAdd.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
					// Logged-in users go through the duplicate check before the add request. Other
					// users are sent to the login screen instead.
					if(m_application.IsLogin())
					{
						CheckAndAddPolicyAlert(newsAlert);
					}
					else
					{
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("mark", "login");
						startActivity(intent);
						SubscribeProjectListFragment.this.getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			
			return convertView;
		}
		
		public final class ViewHolder
		{
			public TextView m_textPlace;
			public Button m_btnAdd;
		}
	}

	public void OnHttpRequestSuccess(JSONArray jsonArray) 
	{
		// Each array element is the text of one packet. An element that fails to read or parse is
		// skipped with continue, so the remaining packets are still processed.
		for(int i = 0 ; i < jsonArray.length() ; i++)
		{
			try
			{
				String szPacket = jsonArray.getString(i);
				CmdPacket InPacket = new CmdPacket();
				InPacket.SetString(szPacket);
				OnC2SReceivedPacket(InPacket);
			}
			catch(Exception e)
			{
				continue;
			}
		}
		// Both adapters are created in onCreateView or onResume, so the null checks cover replies
		// that arrive before either exists.
		if(m_adapter != null)
		{
			m_adapter.notifyDataSetChanged();
			ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeProject);
		}
		if(m_adapterRecommend != null)
		{
			m_adapterRecommend.notifyDataSetChanged();
			ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeRecommend);
		}
	}
	/**
	 * Errors are ignored, and both lists keep whatever they currently hold.
	 */
	public void OnHttpRequestError(String szErrorMsg) 
	{
		
	}
}
