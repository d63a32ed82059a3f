/*
 * Builds and sends a notice to contacts and departments chosen in multi-choice dialogs. Contacts
 * are collected once in onCreate from friend group 0 and every other friend group. Departments are
 * flattened from the department tree each time their dialog opens, because children still being
 * fetched may have arrived since. Each list has a parallel boolean array of checks that the
 * dialogs write into and UpdateReceiver reads. SendNotice joins the checked ids, disables sending,
 * and the SEND_NOTICE reply either closes the page or reports failure.
 */
package cn.zh.personal;

import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsGroupItem;
import cn.zh.data.ImsUserItem;

/**
 * Writes a notice (title, content) to chosen contacts (friends) and departments (the user's department tree);
 * the server delivers it to every addressee as a system notice. Layout activity_send_notice.
 */
public class SendNoticeActivity extends BaseActivity implements IPacketNotify
{
	private Button				m_btnBack;
	private TextView			m_textTitle;
	private EditText			m_editTitle;
	private EditText			m_editContent;
	private Button				m_btnContact;
	private Button				m_btnDepartment;
	private TextView			m_textReceiver;
	private TextView			m_textReceiverCount;
	private Button				m_btnSend;
	private MyApplication		m_app;
	/**
	 * Index i of m_bContactChecked says whether entry i here is checked.
	 */
	private List<ImsUserItem>	m_listContact = new ArrayList<ImsUserItem>();
	/**
	 * A pre-order flattening of the department tree, parallel to m_bDepartChecked. It stays empty
	 * until the department dialog first opens.
	 */
	private List<ImsDepartItem>	m_listDepart = new ArrayList<ImsDepartItem>();
	private boolean[]			m_bContactChecked = new boolean[0];
	private boolean[]			m_bDepartChecked = new boolean[0];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_notice);

		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_editTitle = (EditText)findViewById(R.id.edit_title);
		m_editContent = (EditText)findViewById(R.id.edit_content);
		m_btnContact = (Button)findViewById(R.id.btn_contact);
		m_btnDepartment = (Button)findViewById(R.id.btn_department);
		m_textReceiver = (TextView)findViewById(R.id.text_receiver);
		m_textReceiverCount = (TextView)findViewById(R.id.text_receiver_count);
		m_btnSend = (Button)findViewById(R.id.btn_sendmessage);
		m_textTitle.setText("发通知");

		m_app = (MyApplication)getApplication();
		m_app.AddPacketNotifyListener(this);

		// the friends of every friend group ("我的好友" is group 0)
		List<Long> listGroupId = new ArrayList<Long>();
		// Group 0 always comes first, even when GetGroupItemList does not list it.
		listGroupId.add(0L);
		for (ImsGroupItem group : m_app.m_IMCImpl.GetGroupItemList())
		{
			// Each group id is kept only once, so no group's friends are added twice.
			if (!listGroupId.contains(group.m_ulGroupID))
				listGroupId.add(group.m_ulGroupID);
		}
		for (Long groupId : listGroupId)
			m_listContact.addAll(m_app.m_IMCImpl.GetUserItemList(groupId));
		// Sized once here; the contact list is not rebuilt later, so indexes stay aligned.
		m_bContactChecked = new boolean[m_listContact.size()];
		// the child departments of the root arrive after login only on demand
		for (ImsDepartItem item : m_app.m_DepartMgrImpl.GetImsDepartItem())
		{
			// Root departments with no children yet get a fetch. The children arrive later, so the
			// department list is rebuilt when its dialog opens.
			if (item.m_listChildDepart.isEmpty())
				m_app.m_DepartMgrImpl.FetchDepartItem(item.m_ulDepartID);
		}

		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_btnContact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String[] names = new String[m_listContact.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = m_listContact.get(i).m_ImsUserInfo.m_szNickName;
				ShowChoice("选择联系人", names, m_bContactChecked);
			}
		});
		m_btnDepartment.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<ImsDepartItem> listDepart = new ArrayList<ImsDepartItem>();
				AddDeparts(m_app.m_DepartMgrImpl.GetImsDepartItem(), listDepart);
				// When the flattened tree changed size, checks are carried over by department id.
				// If the old list was [A, B] with B checked and the new list is [A, A1, B], index
				// 2 becomes checked.
				if (listDepart.size() != m_listDepart.size())
				{
					boolean[] bChecked = new boolean[listDepart.size()];
					for (int i = 0; i < m_bDepartChecked.length; i++)
					{
						if (!m_bDepartChecked[i])
							continue;
						for (int j = 0; j < bChecked.length; j++)
						{
							if (listDepart.get(j).m_ulDepartID == m_listDepart.get(i).m_ulDepartID)
								bChecked[j] = true;
						}
					}
					m_listDepart = listDepart;
					m_bDepartChecked = bChecked;
					UpdateReceiver();
				}
				String[] names = new String[m_listDepart.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = m_listDepart.get(i).m_szDepartName;
				ShowChoice("选择部门", names, m_bDepartChecked);
			}
		});
		m_btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SendNotice();
			}
		});
	}

	/**
	 * Depth-first, pre-order: each department is followed by all of its descendants before its
	 * next sibling.
	 */
	private void AddDeparts(List<ImsDepartItem> listItem, List<ImsDepartItem> listOut)
	{
		for (ImsDepartItem item : listItem)
		{
			listOut.add(item);
			AddDeparts(item.m_listChildDepart, listOut);
		}
	}

	/**
	 * The dialog writes straight into the given array, which is the field itself, so choices
	 * persist between openings and feed UpdateReceiver and SendNotice.
	 */
	private void ShowChoice(String title, String[] names, final boolean[] checked)
	{
		new AlertDialog.Builder(this).setTitle(title)
				.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						checked[which] = isChecked;
						UpdateReceiver();
					}
				})
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Lists checked contacts, then checked departments, joined with a full-width comma, and shows
	 * their count. Two contacts and one department give a count of 3.
	 */
	private void UpdateReceiver()
	{
		StringBuilder names = new StringBuilder();
		int count = 0;
		for (int i = 0; i < m_bContactChecked.length; i++)
		{
			if (m_bContactChecked[i])
			{
				names.append(names.length() > 0 ? "，" : "").append(m_listContact.get(i).m_ImsUserInfo.m_szNickName);
				count++;
			}
		}
		for (int i = 0; i < m_bDepartChecked.length; i++)
		{
			if (m_bDepartChecked[i])
			{
				names.append(names.length() > 0 ? "，" : "").append(m_listDepart.get(i).m_szDepartName);
				count++;
			}
		}
		m_textReceiver.setText(names.toString());
		m_textReceiverCount.setText(String.valueOf(count));
	}

	/**
	 * Checked ids are joined with ",", as in "12,34", and an empty string means none of that kind.
	 * A blank title or no addressee at all stops with a toast. The content may be empty.
	 */
	private void SendNotice()
	{
		String szTitle = m_editTitle.getText().toString().trim();
		StringBuilder userIds = new StringBuilder();
		StringBuilder departIds = new StringBuilder();
		for (int i = 0; i < m_bContactChecked.length; i++)
		{
			if (m_bContactChecked[i])
				userIds.append(userIds.length() > 0 ? "," : "").append(m_listContact.get(i).m_ImsUserInfo.m_ulUserID);
		}
		for (int i = 0; i < m_bDepartChecked.length; i++)
		{
			if (m_bDepartChecked[i])
				departIds.append(departIds.length() > 0 ? "," : "").append(m_listDepart.get(i).m_ulDepartID);
		}
		if (szTitle.length() == 0)
		{
			Toast.makeText(this, "请输入通知标题", Toast.LENGTH_SHORT).show();
			return;
		}
		if (userIds.length() == 0 && departIds.length() == 0)
		{
			Toast.makeText(this, "请选择接收人", Toast.LENGTH_SHORT).show();
			return;
		}
		CmdPacket packet = new CmdPacket("XNS_IM", "SEND_NOTICE", m_app.GetLocalUserID(), m_app.GetLocalUserID());
		packet.PutAttrib("title", szTitle);
		packet.PutAttrib("content", m_editContent.getText().toString());
		packet.PutAttrib("userids", userIds.toString());
		packet.PutAttrib("departids", departIds.toString());
		m_app.SendCmdPacket(packet);
		// Sending stays disabled until the SEND_NOTICE reply, so one notice is not sent twice.
		m_btnSend.setEnabled(false);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		if (InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("SEND_NOTICE"))
		{
			// Any SEND_NOTICE reply re-enables sending. Only a ret of "ok" closes the page; any
			// other value keeps it open so the user can retry.
			m_btnSend.setEnabled(true);
			if (InCmdPacket.GetAttrib("ret").equals("ok"))
			{
				Toast.makeText(this, "通知已发送", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			else
			{
				Toast.makeText(this, "通知发送失败", Toast.LENGTH_SHORT).show();
			}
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
}
