/*
 * Read-only view of an out-of-plan log entry, showing only the Real_Load and LogSummary extras
 * that MyLogActivity sends for entries titled "计划外任务". The back button, the confirm button and
 * system back all finish the screen with the same left-to-right slide.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;

public class MyOutPlanLogViewActivity extends BaseActivity
{
	private Button m_btnBack;
	private TextView m_textTodayLoad;
	private TextView m_textSummary;
	private Button m_btnConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_out_plan_log_view);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textTodayLoad = (TextView) findViewById(R.id.text_todayload);
		m_textSummary = (TextView) findViewById(R.id.text_summary);
		m_btnConfirm = (Button) findViewById(R.id.btn_confirm);
		
		// These keys must match the two extras MyLogActivity puts in for out-of-plan entries; no
		// other extras are read here.
		m_textTodayLoad.setText(getIntent().getStringExtra("Real_Load"));
		m_textSummary.setText(getIntent().getStringExtra("LogSummary"));	
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyOutPlanLogViewActivity.this.finish();
				MyOutPlanLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);				
			}
		});
		
		m_btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyOutPlanLogViewActivity.this.finish();
				MyOutPlanLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		MyOutPlanLogViewActivity.this.finish();
		MyOutPlanLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
}
