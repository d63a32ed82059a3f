/*
 * Shared base for screens that list users fetched by one command. A subclass calls InitList in
 * onCreate to bind its layout, title, back button and list, then builds a packet with NewPacket
 * and sends it with Request. Every incoming packet whose namespace and command match m_szXns and
 * m_szCmd becomes one ImsUserInfo row. Its raw packet is stored at the same index, so rows can
 * read extra attributes. Subclasses draw rows through GetRowView. Tapping a row opens
 * UserInfoActivity, marked "stranger" when the user is not a friend.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import cn.zh.data.ImsUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表屏幕的共同部分(客服、专家、查找、推荐): 发送一个请求, 每个同名回复包为一个用户,
 * 点击一行打开其资料(UserInfoActivity, "stranger")。
 */
public abstract class ContactUserListActivity extends BaseActivity implements IPacketNotify {
	protected MyApplication m_app;
	/**
	 * Parallel to m_listPacket: index i in both lists refers to the same reply, and every add,
	 * clear and lookup relies on this.
	 */
	protected List<ImsUserInfo> m_listUser = new ArrayList<ImsUserInfo>();
	protected List<CmdPacket> m_listPacket = new ArrayList<CmdPacket>();
	protected BaseAdapter m_adapter;
	/**
	 * Replies are matched on this namespace as well as on m_szCmd.
	 */
	protected String m_szXns = "XNS_IM";
	/**
	 * Set only by InitList. It is both the outgoing command and the filter for incoming packets.
	 */
	protected String m_szCmd;

	protected void InitList(int nLayout, String szTitle, int nListId, String szCmd) {
		setContentView(nLayout);
		m_app = (MyApplication) getApplication();
		m_szCmd = szCmd;
		// Registration happens here, and onDestroy removes it through m_app, so a subclass has to
		// call InitList before the activity can be destroyed.
		m_app.AddPacketNotifyListener(this);
		TextView textTitle = (TextView) findViewById(R.id.edit_text);
		if (textTitle != null)
			textTitle.setText(szTitle);
		// Layouts name the back button either button_back or btn_back. If neither exists, no
		// handler is attached.
		View back = findViewById(R.id.button_back);
		if (back == null)
			back = findViewById(R.id.btn_back);
		if (back != null)
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			});
		// nListId must point to a ListView in nLayout; the cast and setAdapter assume so.
		ListView listView = (ListView) findViewById(nListId);
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_listUser.size();
			}

			public Object getItem(int position) {
				return m_listUser.get(position);
			}

			public long getItemId(int position) {
				// Row IDs are just positions, so they change whenever Request clears the list.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row layout comes from the subclass; the adapter supplies only the count
				// and items.
				return GetRowView(position, convertView);
			}
		};
		listView.setAdapter(m_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OpenUser(m_listUser.get(position));
			}
		});
	}

	// 发出请求, 清空旧结果
	protected void Request(CmdPacket outPacket) {
		// Both lists are cleared together to keep their indices aligned, and the adapter is told
		// before sending so the old rows disappear before new replies arrive.
		m_listUser.clear();
		m_listPacket.clear();
		m_adapter.notifyDataSetChanged();
		m_app.SendCmdPacket(outPacket);
	}

	protected CmdPacket NewPacket() {
		// The packet carries this screen's namespace and command, with the local user ID passed
		// for both ID arguments.
		return new CmdPacket(m_szXns, m_szCmd, m_app.GetLocalUserID(), m_app.GetLocalUserID());
	}

	protected abstract View GetRowView(int position, View convertView);

	protected void OpenUser(ImsUserInfo info) {
		Intent intent = new Intent(this, UserInfoActivity.class);
		Bundle bundle = new Bundle();
		// The user is passed under the key "cn.zhenghe.ImsUserInfo", which UserInfoActivity is
		// expected to read.
		bundle.putParcelable("cn.zhenghe.ImsUserInfo", info);
		intent.putExtras(bundle);
		// The "stranger" extra is added only for users m_IMCImpl does not report as friends.
		if (!m_app.m_IMCImpl.IsMyFriend(info.m_ulUserID))
			intent.putExtra("stranger", "stranger");
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	protected void SetHeader(View row, ImsUserInfo info) {
		UserHeaderView viewHeader = (UserHeaderView) row.findViewById(R.id.view_header);
		if (viewHeader == null)
			return;
		// The stock header is set first. When m_ulHeaderPhoto is greater than 0, the photo
		// replaces it at a 0.8 scale.
		viewHeader.setHeader(info.m_ulUserHeader);
		if (info.m_ulHeaderPhoto > 0)
			viewHeader.setHeader(m_app, info, 0.8f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This undoes the registration made in InitList.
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
		// Packets for other screens or commands are ignored, so several list screens can stay
		// registered at once.
		if (!InCmdPacket.GetXns().equals(m_szXns) || !InCmdPacket.GetCmd().equals(m_szCmd))
			return;
		ImsUserInfo info = new ImsUserInfo();
		// The reply's attributes are copied into a fresh ImsUserInfo. Each matching packet adds
		// exactly one row, with no check for duplicates.
		m_app.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket, info);
		m_listUser.add(info);
		// The packet is stored at the same index as its user, so subclasses can call
		// m_listPacket.get(position) for fields not held in ImsUserInfo.
		m_listPacket.add(InCmdPacket);
		m_adapter.notifyDataSetChanged();
	}
}
