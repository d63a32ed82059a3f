/*
 * Shows the department tree through MyDepartAdapter and loads each department's children lazily.
 * Tapping a department flips its m_bExpand flag. Expanding one that has no child departments or
 * members requests both from the department manager. Replies arrive as XNS_DEPART packets, which
 * only redraw the list. Tapping a member opens their profile unless it is the local user, and the
 * first top-level department is expanded on entry.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsDepartMember;
import cn.zh.data.ImsUserInfo;

import java.util.List;

/**
 * 组织机构: 部门树(MyDepartAdapter), 点击部门展开/收起(首次展开时请求其下级), 点击成员打开资料。
 */
public class ContactDepartActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	private MyDepartAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_depart);
		m_app = (MyApplication) getApplication();
		((TextView) findViewById(R.id.edit_text)).setText("组织机构");
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		ListView listView = (ListView) findViewById(R.id.list_depart);
		m_adapter = new MyDepartAdapter(m_app, this);
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = m_adapter.GetDepartItem(position);
				if (item instanceof ImsDepartItem) {
					ImsDepartItem depart = (ImsDepartItem) item;
					depart.m_bExpand = !depart.m_bExpand;
					// Two empty child lists are the only sign that nothing has been fetched yet,
					// so an empty department is fetched again on every expansion.
					if (depart.m_bExpand && depart.m_listChildDepart.isEmpty() && depart.m_listChildMember.isEmpty()) {
						m_app.m_DepartMgrImpl.FetchDepartItem(depart.m_ulDepartID);
						m_app.m_DepartMgrImpl.FetchDepartMemberItem(depart.m_ulDepartID);
					}
					m_adapter.notifyDataSetChanged();
				} else {
					// Any row that is not a department is treated as a member.
					OpenUser(((ImsDepartMember) item).m_ImsUserInfo);
				}
			}
		});
		// Expands the first root at once, using the same fetch rule as a tap, so the screen does
		// not open fully collapsed.
		List<ImsDepartItem> list = m_app.m_DepartMgrImpl.GetImsDepartItem();
		if (list != null && !list.isEmpty()) {
			list.get(0).m_bExpand = true;
			if (list.get(0).m_listChildDepart.isEmpty() && list.get(0).m_listChildMember.isEmpty()) {
				m_app.m_DepartMgrImpl.FetchDepartItem(list.get(0).m_ulDepartID);
				m_app.m_DepartMgrImpl.FetchDepartMemberItem(list.get(0).m_ulDepartID);
			}
		}
		m_adapter.notifyDataSetChanged();
	}

	private void OpenUser(ImsUserInfo info) {
		// Tapping the local user's own row does nothing.
		if (info.m_ulUserID == m_app.GetLocalUserID())
			return;
		Intent intent = new Intent(this, UserInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("cn.zhenghe.ImsUserInfo", info);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Any department packet simply redraws the list, and the adapter reads the tree again.
		if (InCmdPacket.GetXns().equals("XNS_DEPART"))
			m_adapter.notifyDataSetChanged();
	}
}
