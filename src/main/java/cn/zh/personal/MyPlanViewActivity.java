/*
 * Shows one plan's details, read entirely from Intent extras set by the caller. The "flag" extra
 * hides the save button and a non-null "remark" extra shows the remark section. Save closes this
 * screen and opens AddLogActivity with the plan's PWDID.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;

public class MyPlanViewActivity extends BaseActivity
{
	private Button m_btnBack;
	private Button m_btnSave;
	private TextView m_textTitle;
	private TextView m_textContent;
	private TextView m_textStatus;
	private TextView m_textTime;
	private TextView m_textPlanLoad;
	private TextView m_textRealLoad;
	private TextView m_remark;
	private LinearLayout m_remarkStatus;
	/**
	 * Stays false when no extras arrive or the key is absent, because Bundle.getBoolean defaults
	 * to false.
	 */
	private boolean flag;
	private String m_szPWDID;
	private String remark;
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_plan_view);
		
		m_textTitle=(TextView) findViewById(R.id.text_title);
		m_textContent=(TextView) findViewById(R.id.text_content);
		m_textStatus=(TextView) findViewById(R.id.text_status);
		m_textTime=(TextView) findViewById(R.id.text_time);
		m_textPlanLoad=(TextView) findViewById(R.id.text_plan_load);
		m_textRealLoad=(TextView) findViewById(R.id.text_real_load);
		m_btnBack=(Button) findViewById(R.id.button_back);
		m_btnSave=(Button) findViewById(R.id.btn_save);
		m_remark=(TextView) findViewById(R.id.remark);
		m_remarkStatus=(LinearLayout) findViewById(R.id.remark_status);
		
		Bundle bundle=getIntent().getExtras();
		// getExtras returns null when the Intent carries no extras; flag then stays false and
		// remark stays null.
		if(bundle!=null)
		{
			flag=bundle.getBoolean("flag");
			remark=bundle.getString("remark");
		}
		
		// When true, as after MyPlanActivity's "all" button, the save button is removed from the
		// layout.
		if(flag==true)
		{
			m_btnSave.setVisibility(View.GONE);
		}
		
		// Only ever makes the section visible; with no remark its visibility is left as the layout
		// defines it.
		if(remark!=null)
		{
			m_remarkStatus.setVisibility(View.VISIBLE);
		}
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		m_btnSave.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Finishing first keeps this screen out of the back stack, so backing out of
				// AddLogActivity returns to the list.
				finish();
				Intent intent=new Intent(MyPlanViewActivity.this,AddLogActivity.class);
				// m_szPWDID is assigned further down in onCreate, and a click can only arrive
				// after onCreate returns, so it is set by then.
				intent.putExtra("PWDID", m_szPWDID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_szPWDID = getIntent().getStringExtra("PWDID");
		
		m_textTitle.setText(getIntent().getStringExtra("Title"));
		m_textContent.setText(getIntent().getStringExtra("Content"));
		m_textStatus.setText(getIntent().getStringExtra("Status"));
		// For example, start "A" and end "B" display as "A - B".
		m_textTime.setText(String.format("%s - %s",getIntent().getStringExtra("StartDate"),getIntent().getStringExtra("EndDate")));
		m_textPlanLoad.setText(getIntent().getStringExtra("Plan_Load"));
		m_textRealLoad.setText(getIntent().getStringExtra("Real_Load"));
		// A null remark shows as empty text.
		m_remark.setText(remark);
	}
	
	@Override
	public void onBackPressed ()
	{
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
}
