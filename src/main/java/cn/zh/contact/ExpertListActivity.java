/*
 * Lists expert users fetched with FETCH_EXPERT_LIST and lets the user filter them by region. Each
 * matching reply becomes a row, and its non-empty province is remembered in m_listRegion. That
 * list feeds the region picker. Picking "全部" at index 0 sends an empty region, and any other pick
 * sends the province name. A new fetch replaces the rows through Request but keeps the collected
 * provinces.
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
 * 专家列表(角色 4 的用户), 可按地区(省)筛选。
 */
public class ExpertListActivity extends ContactUserListActivity {
	private TextView m_textRegion;
	// 已列出的专家所在的省
	private List<String> m_listRegion = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitList(R.layout.activity_expert_list, "专家", R.id.list_expert, "FETCH_EXPERT_LIST");
		m_textRegion = (TextView) findViewById(R.id.text_region);
		m_textRegion.setText("全部");
		// The right-hand title text is hidden on this screen.
		findViewById(R.id.text_right).setVisibility(View.GONE);
		findViewById(R.id.text_expertregion).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog items are "全部" followed by the known provinces. With provinces A and
				// B the items are ["全部", A, B], and picking index 2 fetches region B.
				final String[] items = new String[m_listRegion.size() + 1];
				items[0] = "全部";
				for (int i = 0; i < m_listRegion.size(); i++)
					items[i + 1] = m_listRegion.get(i);
				new AlertDialog.Builder(ExpertListActivity.this).setTitle("地区")
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								m_textRegion.setText(items[which]);
								// Index 0 maps to an empty region, which is also what the initial
								// fetch sends.
								Fetch(which == 0 ? "" : items[which]);
							}
						}).show();
			}
		});
		// The first load asks for all regions.
		Fetch("");
	}

	private void Fetch(String szRegion) {
		CmdPacket outPacket = NewPacket();
		outPacket.PutAttrib("region", szRegion);
		Request(outPacket);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// super runs first, so the row for this packet is already added before its province is
		// recorded.
		super.OnC2SReceivedPacket(InCmdPacket);
		String szRegion = InCmdPacket.GetAttrib("province");
		// Only replies to this screen's command add a province, and an empty or already-known
		// province is skipped.
		if (InCmdPacket.GetCmd().equals(m_szCmd) && !szRegion.equals("") && !m_listRegion.contains(szRegion))
			m_listRegion.add(szRegion);
	}

	@Override
	protected View GetRowView(int position, View convertView) {
		if (convertView == null)
			convertView = getLayoutInflater().inflate(R.layout.list_item_expert, null);
		ImsUserInfo info = m_listUser.get(position);
		// SetHeader shows the stock avatar, or the photo when the user has one.
		SetHeader(convertView, info);
		((TextView) convertView.findViewById(R.id.text_name)).setText(info.m_szNickName);
		((TextView) convertView.findViewById(R.id.text_content)).setText(
				info.m_szProvince + " " + m_listPacket.get(position).GetAttrib("title"));
		return convertView;
	}
}
