/*
 * Sends FETCH_MEETING_TICKET once in onCreate and appends each non-empty reply packet to
 * m_listTickets as one ticket; TicketAdapter renders the name, type and state straight from packet
 * attributes. A tap passes the packet's text form to the detail screen, which shares GetState with
 * this list. The listener added in onCreate is removed in onDestroy.
 */
package cn.zh.meeting;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

/**
 * The user's meeting tickets (the personal centre counts them); a row opens MeetingTicketDetailActivity.
 */
public class MeetingTicketActivity extends BaseActivity implements IPacketNotify
{
	/** Ticket states as the server keeps them. */
	static final String[] TICKET_STATE = { "待审核", "已领取", "已过期", "已参会", "未通过" };

	private MyApplication		m_app;
	private ListView			m_listTicket;
	/**
	 * Grows by one per reply and is never cleared or de-duplicated; only the single request in
	 * onCreate fills it.
	 */
	private List<CmdPacket>		m_listTickets = new ArrayList<CmdPacket>();
	private TicketAdapter		m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_ticket);
		((TextView)findViewById(R.id.edit_text)).setText("会议门票");
		m_listTicket = (ListView)findViewById(R.id.list_meeting_ticket);
		m_adapter = new TicketAdapter();
		m_listTicket.setAdapter(m_adapter);
		m_listTicket.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(MeetingTicketActivity.this, MeetingTicketDetailActivity.class);
				// GetString gives the text form that MeetingTicketDetailActivity turns back into a
				// packet with SetString.
				intent.putExtra("ticket", m_listTickets.get(position).GetString());
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_app = (MyApplication)getApplication();
		m_app.AddPacketNotifyListener(this);
		m_app.SendCmdPacket(new CmdPacket("XNS_IM", "FETCH_MEETING_TICKET", m_app.GetLocalUserID(), m_app.GetLocalUserID()));
	}

	/**
	 * state is an index into TICKET_STATE: 0 gives 待审核 and 2 gives 已过期, while a negative value or
	 * 5 and above gives an empty string.
	 */
	static String GetState(CmdPacket ticket)
	{
		int nState = (int)ticket.GetAttribUL("state");
		return nState >= 0 && nState < TICKET_STATE.length ? TICKET_STATE[nState] : "";
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// A reply whose ret is "empty" is skipped; every other matching packet is listed as one
		// ticket.
		if (InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("FETCH_MEETING_TICKET")
				&& !InCmdPacket.GetAttrib("ret").equals("empty"))
		{
			m_listTickets.add(InCmdPacket);
			m_adapter.notifyDataSetChanged();
		}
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

	private class TicketAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listTickets.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listTickets.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled, and every text view is set on each bind, so no stale ticket
			// shows.
			if (convertView == null)
				convertView = LayoutInflater.from(MeetingTicketActivity.this).inflate(R.layout.view_meeting_list_item, null);
			CmdPacket ticket = m_listTickets.get(position);
			((TextView)convertView.findViewById(R.id.text_meeting_name)).setText(ticket.GetAttrib("meetingname"));
			((TextView)convertView.findViewById(R.id.text_ticket_type)).setText(ticket.GetAttrib("tickettype"));
			((TextView)convertView.findViewById(R.id.text_ticket_state)).setText(GetState(ticket));
			return convertView;
		}
	}
}
