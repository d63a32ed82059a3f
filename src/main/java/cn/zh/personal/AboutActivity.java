/*
 * Shows a back-button page with the application's label, read from the package manager, and its
 * version name from AppUpdate.GetVerName.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.AppUpdate;

/**
 * About page, opened from the settings screen: the application name and its version.
 */
public class AboutActivity extends BaseActivity
{
	private Button		m_btnBack;
	private TextView	m_textTitle;
	private TextView	m_textAppVersion;
	private TextView	m_textVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_textAppVersion = (TextView)findViewById(R.id.app_version);
		m_textVersion = (TextView)findViewById(R.id.text_version);

		m_textTitle.setText("关于");
		// Shows the label declared for the application, in the current locale.
		m_textAppVersion.setText(getApplicationInfo().loadLabel(getPackageManager()));
		m_textVersion.setText("版本 " + AppUpdate.GetVerName(this));

		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				// The reverse slide is applied after finish, so the page leaves the way it came
				// in.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key does what the back button does and returns true, so the default back
		// handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
