/*
 * Rebuilds the ticket packet from the intent's text and fills the labelled fields from its
 * attributes, reusing MeetingTicketActivity.GetState for the state text. The back arrow and the
 * back key both close the screen with a slide to the right.
 */
package cn.zh.meeting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;

/**
 * One meeting ticket (activity_meeting_ticket_detail), as listed by MeetingTicketActivity (extra "ticket": the
 * ticket packet's text form).
 */
public class MeetingTicketDetailActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_ticket_detail);
		((TextView)findViewById(R.id.edit_text)).setText("门票详情");
		// Created before parsing so that, if SetString throws, the fields below still read from a
		// packet instead of failing on null; what they show then depends on how far parsing got.
		CmdPacket ticket = new CmdPacket();
		try
		{
			ticket.SetString(getIntent().getStringExtra("ticket"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.text_meeting_title)).setText(ticket.GetAttrib("meetingname"));
		((TextView)findViewById(R.id.text_ticket)).setText("门票编号：" + ticket.GetAttrib("ticketno"));
		((TextView)findViewById(R.id.text_ticket_type)).setText("门票类型：" + ticket.GetAttrib("tickettype"));
		((TextView)findViewById(R.id.text_ticket_price)).setText("票价：￥" + ticket.GetAttrib("price"));
		((TextView)findViewById(R.id.text_ticket_state)).setText("状态：" + MeetingTicketActivity.GetState(ticket));
		((TextView)findViewById(R.id.text_ticket_explain)).setText(ticket.GetAttrib("explain"));
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed so the same slide-out animation plays as for the arrow.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
