/*
 * Collects a day's time input and a work description for an out plan log, then submits them
 * through PlanMgr.AddOutPlanLog on a background thread. The save click checks that both fields are
 * non-empty, shows a non-cancelable spinner and starts the worker. The worker posts its boolean
 * result as message 1 to handler. handler dismisses the spinner and then either confirms with a
 * dialog that closes the screen or shows an error toast. A TextWatcher on the summary keeps a
 * remaining-character counter against an 800 limit.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;

public class AddOutPlanLogActivity extends BaseActivity
{
	private EditText m_editTodayLoad;
	private EditText m_editSummary;
	private Button m_btnBack;
	private Button m_btnSave;
	private TextView m_textPlanWord;
	/**
	 * Non-null from the moment a submission starts until handler receives its result.
	 */
	private ProgressDialog m_progressDialog;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_out_plan_log);
		
		m_btnBack = (Button)findViewById(R.id.button_back);
		
		m_editTodayLoad = (EditText)findViewById(R.id.edit_todayload);
		m_editSummary = (EditText)findViewById(R.id.edit_summary);	
		m_btnSave = (Button)findViewById(R.id.btn_save);
		m_textPlanWord = (TextView)findViewById(R.id.text_word);
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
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
				if(m_editTodayLoad.getText().length() == 0)
				{
					Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "请输入当日投入时间", Toast.LENGTH_SHORT);
					toast.show();
				}	
				else if(m_editSummary.getText().length() == 0)
				{
					Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "请输入工作描述", Toast.LENGTH_SHORT);
					toast.show();
				}		
				else 
				{
					// A pending submission keeps this non-null, so extra taps while waiting start
					// no second upload.
					if(m_progressDialog == null)
					{
						m_progressDialog = new ProgressDialog(AddOutPlanLogActivity.this);
						m_progressDialog.setMessage("正在提交日志，请等待...");
						m_progressDialog.setCancelable(false);
						m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						m_progressDialog.show();
						
						Runnable runA = new Runnable()
						{
							@Override
							public void run()
							{
								// Runs off the main thread; the result goes back through a Message
								// because the dialog and toasts that report it are shown from
								// handler on the UI thread.
								boolean b = PlanMgr.AddOutPlanLog(m_editSummary.getText().toString(), m_editTodayLoad.getText().toString(), AddOutPlanLogActivity.this);
								
								Message message = Message.obtain();  
					      	    Bundle bundle = new Bundle();  
					      	    bundle.putBoolean("b", b);  
					      	    message.setData(bundle);  
					      	    message.what = 1; 	   
					      	  
					      	    handler.sendMessage(message);  
							}
						};
						new Thread(runA).start();
					}	
				}
			}
		});
		
		m_editSummary.addTextChangedListener(watcher);
		// The phone input type gives a numeric keypad for the time field.
		m_editTodayLoad.setInputType(InputType.TYPE_CLASS_PHONE);
	}
	
	public void onBackPressed() 
	{
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
	
	/**
	 * Created as a field while the activity is constructed, so it is bound to the main looper and
	 * handleMessage runs on the UI thread.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				//上传提交日志
				case 1:
					boolean b = msg.getData().getBoolean("b");

					if(m_progressDialog != null)
					{
						m_progressDialog.dismiss();
						// Cleared so the save button can start another submission, which lets the
						// user retry after a failure.
						m_progressDialog = null;
					}
					if(b)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(AddOutPlanLogActivity.this);
						builder.setMessage("日志已保存");
						builder.setTitle("提示");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
						{		
						    @Override
						    public void onClick(DialogInterface dialog, int which) 
						    {
						        dialog.dismiss();

						        finish();
								overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
						    }
						});
						// Not cancelable, so the screen closes only through the confirm button.
						builder.setCancelable(false);
						builder.create().show();
					}
					else
					{
						Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "日志保存时发生错误", Toast.LENGTH_SHORT);
						toast.show();
					}
					break;
			}
		}
	};
	
	/**
	 * Refreshes the counter label after every edit of the summary.
	 */
	private TextWatcher watcher = new TextWatcher() 
	{
        private int editStart;

        public void afterTextChanged(Editable s)
        {
        	editStart = m_editSummary.getSelectionStart();
        	
        	// Detached while it updates the label and restores the cursor, then reattached, so a
        	// text change made in between does not re-enter this method.
        	m_editSummary.removeTextChangedListener(this);
        	
        	if(s.toString().length() >= 800)
        	{
        		Toast.makeText(AddOutPlanLogActivity.this, "计划内容已达到最大字数800", Toast.LENGTH_SHORT).show();
        	}
        	
			String strTemp = s.toString();
			int nLength = strTemp.length();
			// The remaining count is 800 minus the current length; 650 typed characters show 150
			// followed by 个字.
			String strTextWord = String.format("%s%s", 800 - nLength, "个字");
			m_textPlanWord.setText(strTextWord);
        	
			m_editSummary.setSelection(editStart);
        	
        	m_editSummary.addTextChangedListener(this);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        {
           
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
         
        }
    };
}
