/*
 * Shows the group space hub screen, with three rows that open the group cloud list, the download
 * list and the local file list. The group id read from the launching intent is passed on to the
 * cloud and local screens. The header back button and the hardware back key both close the screen
 * with the same slide-out animation.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;

public class GroupFileHelperActivity extends BaseActivity {

	private Button m_btnBack;
	private RelativeLayout m_layoutUser,m_layoutDownload,m_layoutLocal;
	private TextView m_textHeaderTitle;
	private long m_ulGroupID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_file_helper);

		// Defaults to 0 when the launching intent carries no "groupid" extra.
		m_ulGroupID=getIntent().getLongExtra("groupid", 0);
		m_btnBack=(Button)findViewById(R.id.button_back);
		m_layoutUser=(RelativeLayout)findViewById(R.id.layout_user);
		m_layoutDownload=(RelativeLayout)findViewById(R.id.layout_download);
		m_layoutLocal=(RelativeLayout)findViewById(R.id.layout_local);
		m_textHeaderTitle=(TextView)findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("群空间");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_layoutUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentGroupFileCloud=new Intent(GroupFileHelperActivity.this, GroupFileCloudActivity.class);
				intentGroupFileCloud.putExtra("groupid", m_ulGroupID);
				startActivity(intentGroupFileCloud);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the other two rows, this one passes no group id, so the download screen
				// is opened without one.
				Intent intentGroupFileDownload=new Intent(GroupFileHelperActivity.this, GroupFileDownloadActivity.class);
				startActivity(intentGroupFileDownload);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentGroupFileLocal=new Intent(GroupFileHelperActivity.this, GroupFileLocalActivity.class);
				intentGroupFileLocal.putExtra("groupid", m_ulGroupID);
				startActivity(intentGroupFileLocal);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		switch (keyCode) {
		// Handles back the same way as the header button so both exits use the same animation; all
		// other keys go to the base activity.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}
	
}
