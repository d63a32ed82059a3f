/*
 * Shows network traffic statistics. Received and sent byte counts, all-time and for today, are
 * read from CMTool once in onCreate, formatted, and put into six labels. The totals are the sum of
 * received and sent. Both the header back button and the Back key close the screen with the same
 * slide-out animation.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;

public class SetTrafficStatsActivity extends BaseActivity
{
	private Button m_btnBack;
	private TextView m_textHeaderTitle;
	private TextView m_textAll;
	private TextView m_textToday;
	private TextView m_textAllTx;
	private TextView m_textTodayTx;
	private TextView m_textAllRx;
	private TextView m_textTodayRx;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_traffic_stats);
		
		m_textAll=(TextView)findViewById(R.id.text_all);
		m_textToday=(TextView)findViewById(R.id.text_today);
		m_textAllTx=(TextView)findViewById(R.id.text_all_tx);
		m_textTodayTx=(TextView)findViewById(R.id.text_today_tx);
		m_textAllRx=(TextView)findViewById(R.id.text_all_rx);
		m_textTodayRx=(TextView)findViewById(R.id.text_today_rx);
		
		m_textHeaderTitle=(TextView)findViewById(R.id.edit_text);
		m_btnBack=(Button)findViewById(R.id.button_back);
		
		//流量统计
		long ulAllTrafficRx=CMTool.GetAllTrafficRxBytes(this);
		long ulAllTrafficTx=CMTool.GetAllTrafficTxBytes(this);
		long ulTodayTrafficRx=CMTool.GetTodayTrafficRxBytes(this);
		long ulTodayTrafficTx=CMTool.GetTodayTrafficTxBytes(this);
		// Each total adds received and sent before formatting. For example, 1000 bytes received
		// plus 500 bytes sent is formatted from 1500. The figures are read only once, so they do
		// not refresh while the screen stays open.
		m_textAll.setText(CMTool.GetFormatTraffic(ulAllTrafficRx+ulAllTrafficTx));
		m_textAllRx.setText(CMTool.GetFormatTraffic(ulAllTrafficRx));
		m_textAllTx.setText(CMTool.GetFormatTraffic(ulAllTrafficTx));
		m_textToday.setText(CMTool.GetFormatTraffic(ulTodayTrafficRx+ulTodayTrafficTx));
		m_textTodayRx.setText(CMTool.GetFormatTraffic(ulTodayTrafficRx));
		m_textTodayTx.setText(CMTool.GetFormatTraffic(ulTodayTrafficTx));
		
		
		m_textHeaderTitle.setText("流量统计");
		
		m_btnBack.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	//监听Back键按下事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returning true marks the Back key as handled, so the base class never sees it once
			// this screen has finished.
			return true;
		}
		else
			return super.onKeyDown(keyCode,event);
	}
}
