/*
 * Shows the department tree as an expandable list and returns the nickname and user name of the
 * member the user taps. The activity registers with MyApplication for incoming packets in onCreate
 * and unregisters in onDestroy. Department and member replies arriving through OnC2SReceivedPacket
 * refresh the adapter, and each department reply also triggers a member fetch for that department.
 * A tapped member whose user info is unknown is first added as a temporary friend, and the
 * ADD_TEMP_FRIEND reply then completes the pick.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.contact.MyDepartAdapter;
import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsDepartMember;
import cn.zh.data.ImsUserInfo;

import java.util.List;

public class CarDepartActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_application;
	private Button m_btnBack;
	private View m_viewHeadAdd;
	private MyDepartAdapter m_adapterDepart;
	private TextView m_textHeaderTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_depart);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_viewHeadAdd = getLayoutInflater().inflate(R.layout.activity_header_add, null);
		
		ListView listDepart = (ListView)findViewById(R.id.list_depart);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();				
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_application = (MyApplication) getApplication();
		// Registered before any fetch is issued, so replies to the requests from GetDepartRoot and
		// AddTempFriend can reach this activity.
		m_application.AddPacketNotifyListener(this);
		
		m_adapterDepart = new MyDepartAdapter((MyApplication) getApplication(), CarDepartActivity.this);
		
		listDepart.setAdapter(m_adapterDepart);
        m_adapterDepart.notifyDataSetChanged();
        
        listDepart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The adapter maps a row to either a department or a member. Any other object is
				// ignored.
				Object holder = m_adapterDepart.GetDepartItem(arg2);
				
				if (holder instanceof ImsDepartItem) {
					ImsDepartItem item = (ImsDepartItem)holder;
					
					// Tapping a department only flips its expanded flag and redraws. No fetch is
					// issued here.
					if (!item.m_bExpand) {
						item.m_bExpand = true;
						m_adapterDepart.notifyDataSetChanged();
					} else {
						item.m_bExpand = false;
						m_adapterDepart.notifyDataSetChanged();
					}
					
				} else if (holder instanceof ImsDepartMember) {
					ImsDepartMember item = (ImsDepartMember)holder;
					MyApplication application = (MyApplication)getApplication();
					ImsUserInfo userInfo = null;
					
					// The local user's info is looked up separately from other users'.
					if (item.m_ImsUserInfo.m_ulUserID == application.GetLocalUserID()) {
						userInfo = application.GetLocalUserInfo();
					} else {
						userInfo = application.GetUserInfo(item.m_ImsUserInfo.m_ulUserID);
					}
					
					if (userInfo != null) {
						Intent intent = new Intent();
						intent.putExtra("nickName", userInfo.m_szNickName);
						intent.putExtra("userName", userInfo.m_szUserName);
						// The caller receives RESULT_OK with nickName and userName extras.
						// OnAddTempFriend returns the same shape.
						setResult(RESULT_OK, intent);	
						finish();
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					} else {
						// 加临时好友
						m_application.m_IMCImpl.AddTempFriend(item.m_ImsUserInfo.m_ulUserID);
					}
				}
			}
		});
        
        // Called last, after the adapter and click listener are in place.
        GetDepartRoot();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		
    	return b;
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// Undoes the registration made in onCreate.
		m_application.RemovePacketNotifyListener(this);
	}
	
	/**
	 * Requests subdepartments and members of the first listed department only when it has parent
	 * ID 0 and nothing loaded yet. A null or empty list, or a root that already has children,
	 * sends nothing.
	 */
	protected void GetDepartRoot(){
		List<ImsDepartItem> listItem = m_application.m_DepartMgrImpl.GetImsDepartItem();
		
		if (listItem == null) {
			return ;
		}
			
		if (listItem.isEmpty()) {
			return ;
		}
		
		ImsDepartItem departRoot = listItem.get(0);
		
		// Fetch the root department's children only if nothing is loaded yet
		if (departRoot != null) {
			if ((departRoot.m_ulParentID == 0) && (departRoot.m_listChildDepart.size() == 0)
					&& (departRoot.m_listChildMember.size() == 0)) {
				m_application.m_DepartMgrImpl.FetchDepartItem(departRoot.m_ulDepartID);
				m_application.m_DepartMgrImpl.FetchDepartMemberItem(departRoot.m_ulDepartID);
			} 
		} 
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        // Dispatches on namespace, then command. Any other pair is ignored.
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        
        if (szXNS.equals("XNS_DEPART")) {
        	if (szCmd.equals("DEPART_ITEM")) {
        		OnDepartItem(InCmdPacket);
        	} else if (szCmd.equals("DEPART_MEMBER_ITEM")) {
        		OnDepartMemberItem(InCmdPacket);
        	}
        } else if (szXNS.equals("XNS_IM")) {
        	if (szCmd.equals("ADD_TEMP_FRIEND")) {
        		OnAddTempFriend(InCmdPacket);
        	}
        }
	}
	
	private void OnDepartItem(CmdPacket InCmdPacket){
		// A department reply prompts a member fetch for the same department before the redraw.
		long ulDepartID = InCmdPacket.GetAttribUL("departid");
		
		m_application.m_DepartMgrImpl.FetchDepartMemberItem(ulDepartID);
		
		m_adapterDepart.notifyDataSetChanged();
	}
	
	private void OnDepartMemberItem(CmdPacket InCmdPacket){
		// Member replies only trigger a redraw.
		m_adapterDepart.notifyDataSetChanged();
	}
	
	private void OnAddTempFriend(CmdPacket InCmdPacket){
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");
		// If the friend's info is still not found, nothing happens and the screen stays open.
		ImsUserInfo oUserInfo = m_application.GetUserInfo(ulFriendID);
		
		if (oUserInfo != null) {
			Intent intent = new Intent();
			intent.putExtra("nickName", oUserInfo.m_szNickName);
			intent.putExtra("userName", oUserInfo.m_szUserName);
			setResult(RESULT_OK, intent);	
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
}
