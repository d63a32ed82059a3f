/*
 * Lists the notices the user has sent, one row per FETCH_SEND_NOTICE packet. onResume clears the
 * list and sends the fetch, and OnC2SReceivedPacket appends each reply packet as a row. The packet
 * itself is kept, and the adapter reads its title, content, receiver and date attributes. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package cn.zh.personal;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

/**
 * The notices the user has sent, newest first; "发通知" (text_send_notice) opens SendNoticeActivity to write one.
 * The list is fetched again on every resume, so a notice just sent shows up.
 */
public class SendMsgListActivity extends BaseActivity implements IPacketNotify
{
	private Button				m_btnBack;
	private TextView			m_textTitle;
	private TextView			m_textSendNotice;
	private ListView			m_listMsg;
	private MyApplication		m_app;
	/**
	 * Each element is a whole reply packet holding one notice, kept in arrival order.
	 */
	private List<CmdPacket>		m_listNotice = new ArrayList<CmdPacket>();
	private SendMsgAdapter		m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_msg_list);

		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_textSendNotice = (TextView)findViewById(R.id.text_send_notice);
		m_listMsg = (ListView)findViewById(R.id.msg_list);
		m_textTitle.setText("发送通知");

		m_adapter = new SendMsgAdapter();
		m_listMsg.setAdapter(m_adapter);

		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_textSendNotice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(SendMsgListActivity.this, SendNoticeActivity.class));
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});

		m_app = (MyApplication)getApplication();
		// Registered before the first onResume sends the fetch, so no reply is missed.
		m_app.AddPacketNotifyListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Cleared before the new fetch, so notices already listed are not added a second time.
		m_listNotice.clear();
		m_adapter.notifyDataSetChanged();
		m_app.SendCmdPacket(new CmdPacket("XNS_IM", "FETCH_SEND_NOTICE", m_app.GetLocalUserID(), m_app.GetLocalUserID()));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		if (InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("FETCH_SEND_NOTICE"))
		{
			// A ret of "empty" adds nothing, so a user with no sent notices sees an empty list.
			if (InCmdPacket.GetAttrib("ret").equals("empty"))
				return;
			m_listNotice.add(InCmdPacket);
			m_adapter.notifyDataSetChanged();
		}
	}

	private class SendMsgAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listNotice.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listNotice.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are inflated with no parent and reused when Android passes one back.
			if (convertView == null)
				convertView = LayoutInflater.from(SendMsgListActivity.this).inflate(R.layout.send_msg_list, null);
			CmdPacket notice = m_listNotice.get(position);
			((TextView)convertView.findViewById(R.id.text_notice_title)).setText(notice.GetAttrib("title"));
			((TextView)convertView.findViewById(R.id.text_notice_context)).setText(notice.GetAttrib("content"));
			((TextView)convertView.findViewById(R.id.text_receiver)).setText("接收人：" + notice.GetAttrib("receiver"));
			((TextView)convertView.findViewById(R.id.text_sender)).setText(CMTool.getFormatedTime(notice.GetAttribUL("date")));
			return convertView;
		}
	}
}
