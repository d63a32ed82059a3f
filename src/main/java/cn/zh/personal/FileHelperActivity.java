/*
 * Entry screen for the file features. On creation it asks the application's shared file manager to
 * run GetUserFile, sets the header title to "云空间", and wires three rows to open the cloud,
 * download and local file screens. Forward navigation slides in from the right. The header back
 * button and the hardware back key both finish with the opposite slide, so leaving looks the same
 * either way.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.MyApplication;

public class FileHelperActivity extends BaseActivity {
	private TextView m_editText;
	private Button m_btnBack;
	private RelativeLayout m_layoutUser;
	private RelativeLayout m_layoutDownload;
	private RelativeLayout m_layoutLocal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_helper);
		MyApplication app = (MyApplication) this.getApplication();
		// Runs once per creation, before any view is bound; its return value is not used here.
		app.m_FileMgrImpl.GetUserFile();
		m_editText = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_layoutUser = (RelativeLayout) findViewById(R.id.layout_user);
		m_layoutDownload = (RelativeLayout) findViewById(R.id.layout_download);
		m_layoutLocal = (RelativeLayout) findViewById(R.id.layout_local);
		m_editText.setText("云空间");
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileHelperActivity.this.finish();
				// The transition must be overridden right after finish() to replace the default
				// one; onKeyDown uses the same animation pair.
				FileHelperActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_layoutUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each row starts its target screen on top of this one without finishing it, so
				// returning from that screen lands back here.
				startActivity(new Intent(FileHelperActivity.this, FileCloudActivity.class));
				FileHelperActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FileHelperActivity.this, FileDownloadActivity.class));
				FileHelperActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutLocal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FileHelperActivity.this, FileLocalActivity.class));
				FileHelperActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bConsumed = false;
		// Back is always consumed here; every other key goes to the base class, and its return
		// value is passed on.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(
					R.anim.in_from_left, R.anim.out_to_right);
			bConsumed = true;
		}
		else {
			bConsumed = super.onKeyDown(keyCode, event);
		}
		return bConsumed;
	}
}
