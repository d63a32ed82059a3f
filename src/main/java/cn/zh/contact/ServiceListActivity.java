/*
 * Lists customer-service users and lets the user filter them by service type. onCreate sends a
 * FETCH_SERVICE_LIST request with an empty type, which asks for every type; choosing a type in the
 * dialog sends a new request with that type. Each reply that carries a non-empty, unseen
 * "servicetype" adds it to m_listType, so the dialog offers only the types already seen in
 * replies. Each row shows the user's nickname and the service type taken from the packet at the
 * same position.
 */
package cn.zh.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.data.ImsUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服列表(角色 3 的用户), 可按服务类型筛选。
 */
public class ServiceListActivity extends ContactUserListActivity {
	private TextView m_textServiceType;
	/**
	 * Distinct service types in the order they first arrived; it starts empty, so the first dialog
	 * offers only "全部".
	 */
	private List<String> m_listType = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitList(R.layout.activity_service_list, "客服", R.id.list_service, "FETCH_SERVICE_LIST");
		m_textServiceType = (TextView) findViewById(R.id.text_servicetype);
		m_textServiceType.setText("全部");
		findViewById(R.id.layout_servicetype).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 0 is reserved for "全部", so types [A, B] give items ["全部", A, B] and a tap
				// on index 2 fetches "B".
				final String[] items = new String[m_listType.size() + 1];
				items[0] = "全部";
				for (int i = 0; i < m_listType.size(); i++)
					items[i + 1] = m_listType.get(i);
				new AlertDialog.Builder(ServiceListActivity.this).setTitle("服务类型")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								m_textServiceType.setText(items[which]);
								// Index 0 maps back to "", the same filter onCreate uses for every
								// type.
								Fetch(which == 0 ? "" : items[which]);
							}
						}).show();
			}
		});
		Fetch("");
	}

	private void Fetch(String szType) {
		CmdPacket outPacket = NewPacket();
		outPacket.PutAttrib("servicetype", szType);
		Request(outPacket);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		super.OnC2SReceivedPacket(InCmdPacket);
		String szType = InCmdPacket.GetAttrib("servicetype");
		// Only replies to this screen's own command add types, and duplicates are skipped.
		if (InCmdPacket.GetCmd().equals(m_szCmd) && !szType.equals("") && !m_listType.contains(szType))
			m_listType.add(szType);
	}

	@Override
	protected View GetRowView(int position, View convertView) {
		if (convertView == null)
			convertView = getLayoutInflater().inflate(R.layout.list_item_servicer, null);
		ImsUserInfo info = m_listUser.get(position);
		SetHeader(convertView, info);
		((TextView) convertView.findViewById(R.id.text_name)).setText(info.m_szNickName);
		((TextView) convertView.findViewById(R.id.text_content)).setText(m_listPacket.get(position).GetAttrib("servicetype"));
		return convertView;
	}
}
