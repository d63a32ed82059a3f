/*
 * Shows system notices as the raw reply packets. onCreate clears the unread count and sends
 * FETCH_SYS_NOTIFY, each reply packet is merged into m_listNotify, and the adapter renders rows
 * straight from packet attributes. Pending friend requests get accept and reject buttons whose
 * Reply sends notifyid and accept; a row changes only when a later FETCH_SYS_NOTIFY packet with
 * that notifyid arrives.
 */
package cn.zh.main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统通知(好友请求等): XNS_IM FETCH_SYS_NOTIFY 列出, 同意/拒绝发送 XNS_IM SYS_NOTIFY_REPLY。
 */
public class SysNotifyActivity extends BaseActivity implements IPacketNotify {
	private MyApplication m_app;
	/**
	 * Holds reply packets in display order, at most one per notifyid.
	 */
	private List<CmdPacket> m_listNotify = new ArrayList<CmdPacket>();
	private BaseAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_notify);
		m_app = (MyApplication) getApplication();
		((TextView) findViewById(R.id.edit_text)).setText("系统通知");
		m_app.AddPacketNotifyListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_listNotify.size();
			}

			public Object getItem(int position) {
				return m_listNotify.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = getLayoutInflater().inflate(R.layout.sys_notify_list, null);
				final CmdPacket notify = m_listNotify.get(position);
				((TextView) convertView.findViewById(R.id.text_notify_type)).setText(
						notify.GetAttrib("type").equals("friend") ? "好友请求" : "系统通知");
				((TextView) convertView.findViewById(R.id.text_notify_main)).setText(notify.GetAttrib("nickname"));
				// Status 1 shows as agreed, 2 as rejected, and anything else shows the packet's
				// own msg text.
				long ulStatus = notify.GetAttribUL("status");
				((TextView) convertView.findViewById(R.id.text_notify_msg)).setText(
						ulStatus == 1 ? "已同意" : ulStatus == 2 ? "已拒绝" : notify.GetAttrib("msg"));
				View btnNegative = convertView.findViewById(R.id.btn_negative);
				View btnPositive = convertView.findViewById(R.id.btn_positive);
				// The buttons show only for a friend notice still at status 0. Visibility and
				// listeners are set on every bind because rows are recycled and would otherwise
				// keep an earlier packet's state.
				int nVisible = ulStatus == 0 && notify.GetAttrib("type").equals("friend") ? View.VISIBLE : View.GONE;
				btnNegative.setVisibility(nVisible);
				btnPositive.setVisibility(nVisible);
				btnNegative.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Reply(notify, 0);
					}
				});
				btnPositive.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Reply(notify, 1);
					}
				});
				return convertView;
			}
		};
		((ListView) findViewById(R.id.list_sys_notify)).setAdapter(m_adapter);
		// The count is cleared before fetching, as soon as the screen opens.
		m_app.m_IMCImpl.ClearSysNotifyCount();
		m_app.SendCmdPacket(new CmdPacket("XNS_IM", "FETCH_SYS_NOTIFY", m_app.GetLocalUserID(), m_app.GetLocalUserID()));
	}

	/**
	 * ulAccept is 1 for the positive button and 0 for the negative; the local list is not touched
	 * here.
	 */
	private void Reply(CmdPacket notify, long ulAccept) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "SYS_NOTIFY_REPLY", m_app.GetLocalUserID(), m_app.GetLocalUserID());
		outPacket.PutAttribUL("notifyid", notify.GetAttribUL("notifyid"));
		outPacket.PutAttribUL("accept", ulAccept);
		m_app.SendCmdPacket(outPacket);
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
		if (!InCmdPacket.GetXns().equals("XNS_IM") || !InCmdPacket.GetCmd().equals("FETCH_SYS_NOTIFY"))
			return;
		// 按 notifyid 合并, 新的在前
		for (int i = 0; i < m_listNotify.size(); i++) {
			// A known notifyid is replaced where it stands and keeps its position; an unknown one
			// goes to index 0, so later arrivals sit above earlier ones.
			if (m_listNotify.get(i).GetAttribUL("notifyid") == InCmdPacket.GetAttribUL("notifyid")) {
				m_listNotify.set(i, InCmdPacket);
				m_adapter.notifyDataSetChanged();
				return;
			}
		}
		m_listNotify.add(0, InCmdPacket);
		m_adapter.notifyDataSetChanged();
	}
}
