/*
 * Lists system notices that the server sends one packet at a time. onCreate registers this screen
 * as a listener, sets the unread counter to zero and sends FETCH_SYSMSG. Each FETCH_SYSMSG reply
 * is turned into an ImsNews by PopCmdPacketToImsNews and appended to m_listNews, and the adapter
 * then redraws from that list. Rows appear in the order the replies arrive. The listener is
 * removed in onDestroy.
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
import android.widget.AdapterView;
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
import cn.zh.data.ImsNews;

/**
 * System notices ("通知公告") of the logged-in user, newest first. Opening the list reads them all, so the unread
 * count shown by MainActivity and the personal centre goes to 0. A row opens NewsSysmsgViewActivity.
 */
public class SysMsgListActivity extends BaseActivity implements IPacketNotify
{
	private Button			m_btnBack;
	private TextView		m_textTitle;
	private ListView		m_listMsg;
	private MyApplication	m_app;
	/**
	 * The adapter's only data source. Replies only ever append to it, and the screen never clears
	 * it.
	 */
	private List<ImsNews>	m_listNews = new ArrayList<ImsNews>();
	private SysMsgAdapter	m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_msg_list);

		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_listMsg = (ListView)findViewById(R.id.msg_list);
		m_textTitle.setText("通知公告");

		m_adapter = new SysMsgAdapter();
		m_listMsg.setAdapter(m_adapter);
		m_listMsg.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(SysMsgListActivity.this, NewsSysmsgViewActivity.class);
				// The position indexes m_listNews directly, because the adapter shows that list in
				// the same order. The notice's web news ID is passed as "web_newsid".
				intent.putExtra("web_newsid", m_listNews.get(position).m_ulWebNewsID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_btnBack.setOnClickListener(new View.OnClickListener()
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
		// the server marks every listed notice read
		m_app.m_IMCImpl.GetSysMsgItem().m_nMsgCount = 0;
		// Sent after the listener is registered, so the first reply cannot arrive before this
		// screen is listening.
		m_app.SendCmdPacket(new CmdPacket("XNS_IM", "FETCH_SYSMSG", m_app.GetLocalUserID(), m_app.GetLocalUserID()));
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
		if (InCmdPacket.GetXns().equals("XNS_IM"))
		{
			if (InCmdPacket.GetCmd().equals("FETCH_SYSMSG"))
			{
				// An "empty" result means there are no notices; nothing is added and the list
				// stays as it is.
				if (InCmdPacket.GetAttrib("ret").equals("empty"))
					return;
				ImsNews imsNews = new ImsNews();
				m_app.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, imsNews);
				m_listNews.add(imsNews);
				// The counter is zeroed again for each notice, so a count raised while the list is
				// open drops back to 0.
				m_app.m_IMCImpl.GetSysMsgItem().m_nMsgCount = 0;
				m_adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Binds m_listNews to rows of the sys_msg layout: type, title and formatted date.
	 */
	private class SysMsgAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listNews.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listNews.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Item IDs are just positions, since ImsNews entries are not keyed here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused, and a new one is inflated only when the list has none to
			// give.
			if (convertView == null)
				convertView = LayoutInflater.from(SysMsgListActivity.this).inflate(R.layout.sys_msg, null);
			// The three text views are filled on every call, recycled or not, so a reused row
			// never shows the previous notice.
			ImsNews imsNews = m_listNews.get(position);
			((TextView)convertView.findViewById(R.id.text_notify_type)).setText(imsNews.m_szType);
			((TextView)convertView.findViewById(R.id.text_notify_main)).setText(imsNews.m_szTitle);
			((TextView)convertView.findViewById(R.id.text_notify_msg)).setText(CMTool.getNewsFormatedTime(imsNews.m_ulDate));
			return convertView;
		}
	}
}
