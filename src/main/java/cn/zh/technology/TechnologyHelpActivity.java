/*
 * A help screen that shows a fixed title and closes itself from either its back button or the
 * hardware Back key. Both exits call finish() and then play the same slide-to-the-right animation.
 */
package cn.zh.technology;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;

public class TechnologyHelpActivity extends BaseActivity
{
	/////////////////////////////////////////////////////////////////////////
	private Button m_btnBack;							//返回
	private TextView m_editText;						//标题
	/////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_technology_help);
		///////////////////////////////////////////////////////
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_editText = (TextView) findViewById(R.id.edit_text);
		m_editText.setText("技术帮助");
		///////////////////////////////////////////////////////
		m_btnBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	/**
	 * The Back key is consumed here and returns true, so the base class never sees it. Any other
	 * key is passed to super.onKeyDown and its result is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bFlag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bFlag = true;
		}else
		{
			bFlag = super.onKeyDown(keyCode, event);
		}
		return bFlag;
	}
}
