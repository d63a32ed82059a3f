/*
 * Detail screen for one planned log entry, filled entirely from Intent extras that MyLogActivity
 * puts in. If SubType is "已提交", the read-only layout is shown. Otherwise the edit layout is shown,
 * with the radio group preset from Plan_Status. Its Save button validates the inputs and sends
 * them, with the stored LogID and PWDID, to PlanMgr.UpdateNormalLog. The back button, the confirm
 * button, system back and a confirmed save all finish with the same left-to-right slide.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;

public class MyLogViewActivity extends BaseActivity
{
	private Button m_btnBack;
	private TextView m_textPlan;
	private TextView m_textContent;
	private TextView m_textPlanLoad;
	private TextView m_textTotalLoad;
	private EditText m_editTodayLoad;
	private EditText m_editSummary;
	private RadioGroup m_radioGroup;
	private Button m_btnSave;
	
	private TextView m_textTodayLoad;
	private TextView m_textSummary;
	private TextView m_textStatus;
	private Button m_btnConfirm;
	
	/**
	 * Not displayed; kept only to be passed to UpdateNormalLog on save.
	 */
	private String m_szLogID;
    private String m_szPWDID;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_log_view);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textPlan = (TextView) findViewById(R.id.text_plan);
		m_textContent = (TextView) findViewById(R.id.text_content);		
		m_textPlanLoad = (TextView) findViewById(R.id.text_planload);
		m_textTotalLoad = (TextView) findViewById(R.id.text_totalload);
		m_editTodayLoad = (EditText) findViewById(R.id.edit_todayload);
		m_editSummary = (EditText) findViewById(R.id.edit_summary);
		m_radioGroup = (RadioGroup) findViewById(R.id.radio_status);
		m_btnSave = (Button) findViewById(R.id.btn_save);
		
		m_textTodayLoad = (TextView) findViewById(R.id.text_todayload);
		m_textSummary = (TextView) findViewById(R.id.text_summary);
		m_textStatus = (TextView) findViewById(R.id.text_status);
		m_btnConfirm = (Button) findViewById(R.id.btn_confirm);
		
		m_szLogID = getIntent().getStringExtra("LogID");
		m_szPWDID = getIntent().getStringExtra("PWDID");
		m_textPlan.setText(getIntent().getStringExtra("Plan_Title"));
		m_textContent.setText(getIntent().getStringExtra("Plan_Content"));
		m_textPlanLoad.setText(getIntent().getStringExtra("Plan_Load"));
		m_textTotalLoad.setText(getIntent().getStringExtra("Total_Load"));
		// The same extras fill both the edit fields and the read-only views, so whichever layout
		// is shown carries the values.
		m_editTodayLoad.setText(getIntent().getStringExtra("Real_Load"));
		m_editSummary.setText(getIntent().getStringExtra("LogSummary"));
		
		m_textTodayLoad.setText(getIntent().getStringExtra("Real_Load"));
		m_textSummary.setText(getIntent().getStringExtra("LogSummary"));
		m_textStatus.setText(getIntent().getStringExtra("Plan_Status"));
		
		String szSubType = getIntent().getStringExtra("SubType");
		
		String szStatus = getIntent().getStringExtra("Plan_Status");
		
		// The SubType and Plan_Status extras are required, since equals is called on them
		// directly.
		if (szSubType.equals("已提交"))
		{
			findViewById(R.id.layout_edit).setVisibility(View.GONE);
			findViewById(R.id.layout_view).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.layout_view).setVisibility(View.GONE);
			findViewById(R.id.layout_edit).setVisibility(View.VISIBLE);
			
			// Anything other than the two listed status strings selects the third button; for
			// example, "进行中" checks radio_button1 and "挂起" checks radio_button2. In edit mode a
			// button is therefore always checked at start.
			if (szStatus.equals("进行中"))
			{
				m_radioGroup.check(R.id.radio_button1);
			}
			else if (szStatus.equals("挂起"))
			{
				m_radioGroup.check(R.id.radio_button2);
			}
			else
			{
				m_radioGroup.check(R.id.radio_button3);
			}
		}
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyLogViewActivity.this.finish();
				MyLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);				
			}
		});
		
		m_btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyLogViewActivity.this.finish();
				MyLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnSave.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// The checks run in order and only the first failing one shows a toast: empty
				// load, then empty summary, then a summary over 200 characters. A 200-character
				// summary passes and a 201-character one fails.
				if (m_editTodayLoad.getText().length() == 0)
				{
					Toast toast = Toast.makeText(MyLogViewActivity.this, "请输入当日投入时间", Toast.LENGTH_SHORT);
					toast.show();
				}
				else if (m_editSummary.getText().length() == 0)
				{
					Toast toast = Toast.makeText(MyLogViewActivity.this, "请输入工作描述", Toast.LENGTH_SHORT);
					toast.show();
				}
				else if (m_editSummary.getText().length() > 200)
				{
					Toast toast = Toast.makeText(MyLogViewActivity.this, "工作描述限制200字以内", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					int nRadioID = m_radioGroup.getCheckedRadioButtonId();
					RadioButton radioButton = (RadioButton)findViewById(nRadioID); 
					// The status saved is the checked button's label text, not its id, so changing
					// a radio label changes the value sent to UpdateNormalLog.
					String szStatus = radioButton.getText().toString();
					if (PlanMgr.UpdateNormalLog(m_szLogID, m_editSummary.getText().toString(), m_editTodayLoad.getText().toString(), m_szPWDID, szStatus, MyLogViewActivity.this))
					{								
						AlertDialog.Builder builder = new AlertDialog.Builder(MyLogViewActivity.this);
						builder.setMessage("日志已保存");
						builder.setTitle("提示");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								
								MyLogViewActivity.this.finish();
								MyLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
							}
						});			
						// Not cancellable, so after a successful save the screen closes only
						// through the confirm button.
						builder.setCancelable(false);
						builder.create().show();
					}
					else
					{
						Toast toast = Toast.makeText(MyLogViewActivity.this, "日志保存时发生错误", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
	    });		
	}
	
	@Override
	public void onBackPressed() 
	{
		MyLogViewActivity.this.finish();
		MyLogViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
