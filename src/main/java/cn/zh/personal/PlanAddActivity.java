/*
 * Form for creating or updating a plan. Intent extras prefill the fields and set FLAG ("AddPlan"
 * or "UpdatePlan"), which steers the whole screen: for AddPlan, a GetPlanTask loads the current
 * plan's name and date range, and getTime and compareTime then use that range to bound the date
 * the user picks. Save checks the three required fields, shows a spinner and calls PlanMgr on a
 * worker thread. The result comes back through handler as message 1, which either confirms and
 * closes or reports failure. plan_start and plan_end are shared state, written by the extras,
 * GetPlanTask and getTime, and read by the picker checks.
 */
package cn.zh.personal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;
import cn.zh.data.ImsSimplePlan;
import cn.zh.timeutils.ScreenInfo;
import cn.zh.timeutils.WheelMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class PlanAddActivity extends BaseActivity {
	private EditText m_todayLoad;
	private EditText m_planContent;
	private EditText m_planRemark;
	private Button m_btnSave;
	private Button m_btnBack;
	private TextView m_planStart;
	private TextView m_planEnd;
	private TextView m_planWord;
	private TextView m_planName;
	/**
	 * Plan id taken from the "PWDID" extra and possibly replaced by the plan loaded in
	 * GetPlanTask; passed to both PlanMgr calls.
	 */
	private String PWID;
	/**
	 * Holds "AddPlan" or "UpdatePlan" from the extras; any other value, or null, makes save report
	 * failure because neither PlanMgr call runs.
	 */
	private String FLAG;
	private String plan_name="";
	private String plan_start="";
	private String plan_end="";
	private ProgressDialog m_progressDialog;
	private EditText m_planTitle;
	
	/**
	 * Receives the save result from the worker thread on the main thread, since dialogs and toasts
	 * must be shown there.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:{
					boolean b = msg.getData().getBoolean("b");
					if(m_progressDialog!=null){
						m_progressDialog.dismiss();
						// Clearing the field re-arms the save button, whose click only submits
						// while m_progressDialog is null.
						m_progressDialog=null;
					}
					if(b){
						AlertDialog.Builder builder = new AlertDialog.Builder(PlanAddActivity.this);
						builder.setMessage("计划已保存");
						builder.setTitle("提示");
						builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						});
						// Not cancelable, so the only way out is the confirm button, which also
						// finishes the screen.
						builder.setCancelable(false);
						builder.create().show();	
					}else{
						Toast toast = Toast.makeText(PlanAddActivity.this, "计划保存时发生错误", Toast.LENGTH_SHORT);
						toast.show();	
					}
				}
			}
		}
	};
	private WheelMain wheelMain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_add_plan);
		m_planName = (TextView)findViewById(R.id.text_planname);
		m_planTitle = (EditText)findViewById(R.id.text_plantitle);
		m_planStart = (TextView)findViewById(R.id.text_planstart);
		m_planEnd = (TextView)findViewById(R.id.text_planend);
		m_todayLoad = (EditText) findViewById(R.id.edit_todayload);
		m_planContent = (EditText) findViewById(R.id.edit_content);
		m_planRemark = (EditText) findViewById(R.id.edit_remark);
		m_btnSave = (Button) findViewById(R.id.btn_save);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_planWord = (TextView) findViewById(R.id.text_word);
		// The phone input type brings up a numeric keypad for the time-spent field.
		m_todayLoad.setInputType(InputType.TYPE_CLASS_PHONE);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras every field stays empty and FLAG stays null, so no plan is loaded and
		// save cannot succeed.
		if (bundle!= null ) {
			PWID = bundle.getString("PWDID");
			m_planTitle.setText(bundle.getString("Plan_Title"));
			plan_start = bundle.getString("Plan_StartDate");
			m_planStart.setText(plan_start);
			plan_end = bundle.getString("Plan_EndDate");
			
			m_planEnd.setText(plan_end);
			m_planContent.setText(bundle.getString("Plan_Content"));
			m_todayLoad.setText(bundle.getString("Total_Load"));
			m_planRemark.setText(bundle.getString("Remark"));
			m_planName.setText(bundle.getString("Plan_Name"));
			FLAG = bundle.getString("FLAG");
			
		}
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		
		m_btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_planTitle.getText().length()==0)
				{
					 
					Toast toast = Toast.makeText(PlanAddActivity.this, "请输入计划标题", Toast.LENGTH_SHORT);
					toast.show();
				}
				else if(m_todayLoad.getText().length()==0){
					Toast toast = Toast.makeText(PlanAddActivity.this, "请输入当日投入时间", Toast.LENGTH_SHORT);
					toast.show();
				}
				else if(m_planContent.getText().length()==0){
					Toast toast = Toast.makeText(PlanAddActivity.this, "请输入计划内容", Toast.LENGTH_SHORT);
					toast.show();
				}else if(m_progressDialog==null){
					m_progressDialog = new ProgressDialog(PlanAddActivity.this);
					m_progressDialog.setMessage("正在提交计划，请等待...");
					m_progressDialog.setCancelable(false);
					m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_progressDialog.show();
					new Thread(new Runnable(){
						public void run(){
							// Dashes are stripped before sending, so a shown value of yyyy-MM-dd
							// reaches PlanMgr as yyyyMMdd.
							String plan_start = m_planStart.getText().toString().trim().replace("-", "");
							String plan_end = m_planEnd.getText().toString().trim().replace("-", "");
							String remark = m_planRemark.getText().toString();
							boolean b = false;
							if(FLAG!=null&&FLAG.equals("AddPlan")){
								b = PlanMgr.AddPlan(PlanAddActivity.this, m_planTitle.getText().toString(),m_todayLoad.getText().toString(),
										m_planContent.getText().toString(),plan_start,plan_end,PWID,remark);
							}else if(FLAG!=null&&FLAG.equals("UpdatePlan")){
								b = PlanMgr.updatePlan(m_planTitle.getText().toString(),m_todayLoad.getText().toString(),
										m_planContent.getText().toString(),plan_start,plan_end,PWID,remark);
							}
							// A message with what 1 and a boolean "b" is the format handleMessage
							// expects.
							Message message = Message.obtain();
							Bundle bundle = new Bundle();
							bundle.putBoolean("b", b);
							message.setData(bundle);
							message.what=1;
							handler.sendMessage(message);
						}
					}).start();
				}
			}
		});
		
		m_planContent.addTextChangedListener(new TextWatcher() {
            private int editStart; 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The listener removes itself while it updates the counter and cursor, so
                // setSelection cannot trigger it again; it re-adds itself at the end.
                editStart = m_planContent.getSelectionStart(); 
                m_planContent.removeTextChangedListener(this); 
                if(s.toString().length()>=800){
                	Toast.makeText(PlanAddActivity.this, "计划内容已达到最大字数800", Toast.LENGTH_SHORT).show();
                }
                // The remaining count is 800 minus the current length, so 795 typed characters
                // show 5. The toast above only warns and does not cut the text.
                m_planWord.setText(String.format("%s%s", 800-s.toString().length(),"个字"));
                m_planContent.setSelection(editStart);
                m_planContent.addTextChangedListener(this);
            }
        });
		m_planStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getTime(m_planStart);
			}
		});
		
		m_planEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getTime(m_planEnd);
			}
		});
		// Only new plans fetch the current plan to fill in the name and date range; updates rely
		// on the extras.
		if(FLAG!=null&&FLAG.equals("AddPlan")){
			new GetPlanTask().execute();
		}
	}
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	
	/**
	 * Shows a date picker dialog for timeView and writes the chosen date back only when
	 * compareTime accepts it against plan_start and plan_end.
	 */
	private void getTime(final TextView timeView) {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview = inflater.inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(timepickerview,false);
		wheelMain.screenheight = screenInfo.getHeight();
		
		try {
			Calendar calendar = Calendar.getInstance();
			Date date;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// For updates, the start extra is parsed as yyyy-MM-dd for the initial picker date,
			// and then the allowed range is replaced with next week's Monday to Sunday.
			if(FLAG!=null&&FLAG.equals("UpdatePlan")){
				date = sdf.parse(plan_start);
				plan_start = sdf.format(getFirstDayOfNextWeek());
				plan_end = sdf.format(getLastDayOfNextWeek());
			}else{
				// For new plans, plan_start holds the slash form loaded by GetPlanTask, so it goes
				// through dealTime first.
				date = sdf.parse(dealTime(plan_start));
			}
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// The parsed value has no time part, so hour and minute are both zero here.
			int h = calendar.get(Calendar.HOUR);
			int m = calendar.get(Calendar.MINUTE);
			wheelMain.initDateTimePicker(year,month,day,h,m);
		} catch (ParseException e) {
			e.printStackTrace();		
		}
		
		new AlertDialog.Builder(this)
			.setTitle("选择时间")
			.setView(timepickerview)
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Result 0 accepts the date; 1 and 2 each show their own toast and leave the
					// field unchanged.
					if(compareTime(wheelMain.getTime(),plan_start,plan_end)==0){
						timeView.setText(wheelMain.getTime());
					}else{
						if(compareTime(wheelMain.getTime(),plan_start,plan_end)==1){
							Toast.makeText(PlanAddActivity.this, "选择时间不能小于开始时间", Toast.LENGTH_SHORT).show();
						}
						if(compareTime(wheelMain.getTime(),plan_start,plan_end)==2){
							Toast.makeText(PlanAddActivity.this, "选择时间不能大于结束时间", Toast.LENGTH_SHORT).show();
						}
						
					}
					
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	}

	// Returns 0 if the selected time is within the range (or on error), 1 if before the start, 2 if after the end.
	public int compareTime(String str, String s2,String s3) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date1 = sdf.parse(str);
			Date date2 = null;
			Date date3 = null;
			// AddPlan bounds are in slash form and need dealTime; UpdatePlan bounds are already
			// yyyy-MM-dd from getTime.
			if(FLAG!=null&&FLAG.equals("AddPlan")){
				date2 = sdf.parse(dealTime(s2));
				date3 = sdf.parse(dealTime(s3));
			}else if(FLAG!=null&&FLAG.equals("UpdatePlan")){
				date2 = sdf.parse(s2);
				date3 = sdf.parse(s3);
			}
			// A date strictly inside the range gives true here. A date equal to either bound is
			// neither before nor after it, so it reaches the final else and also returns 0.
			boolean f = date1.before(date3)&&date1.after(date2);
			if(f||str.equals(date2)||str.equals(date3)){
				return 0;
			}
			
			if (date1.before(date2)) {
				return 1;
			}else if (date1.after(date3)) {
				return 2;
			}else {
				return 0;
			}
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * Turns a value like "yyyy/3/7 h:mm" into "yyyy-03-07". It takes the part before the first
	 * space, splits it on "/", and zero-pads month and day below 10. The input needs a space and
	 * three slash parts, or substring, indexing or parsing throws.
	 */
	private String dealTime(String str){
		int index = str.indexOf(" ");
		String str1 = str.substring(0, index);
		System.out.println(str1);
		String[] temp = str1.split("/");	
		if(Integer.parseInt(temp[1]) < 10){
			temp[1] = "0"+temp[1];
		}
		if(Integer.parseInt(temp[2]) < 10){
			temp[2] = "0"+temp[2];	
		}
		return String.format("%s-%s-%s", temp[0],temp[1],temp[2]);
	}
	
	/**
	 * Loads the current plan off the main thread and shows its name and dates; bError is true when
	 * a plan was returned.
	 */
	private class GetPlanTask extends AsyncTask<String,String,String>{
		protected boolean bError = false;
		@Override
		protected String doInBackground(String... params) {
			ImsSimplePlan plan = PlanMgr.getCheckPlan();
			if(plan!=null){
				bError = true;
				// These shared fields are written from the background thread and read afterwards
				// by onPostExecute, getTime and compareTime.
				plan_end = plan.m_szEndDate;
				plan_start = plan.m_szStartDate;
				plan_name = plan.m_szPlanName;
				PWID = plan.m_szPWDID;
			}
			else
			{
				bError = false;				
			}
			return "0";
		}
	    @Override
	    protected void onPostExecute(String result)
	    {
	    	if(!bError){
	    		Toast toast = Toast.makeText(PlanAddActivity.this, "获取计划失败", Toast.LENGTH_SHORT);
                toast.show();	    	
	    	}
	    	else{
	    		m_planName.setText(plan_name);
	    		// The fields themselves stay in slash form; only the shown text is converted.
	    		m_planStart.setText(dealTime(plan_start.trim()));
	    		m_planEnd.setText(dealTime(plan_end.trim()));
	    	}
	    	super.onPostExecute(result);	    	
	    }
	}
	/**
	 * Moves one week ahead, then steps back a day at a time to Monday; from a Wednesday this gives
	 * the Monday five days later.
	 */
	public static Date getFirstDayOfNextWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		while(calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY){
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		return calendar.getTime();
	}
	/**
	 * Moves one week ahead, then steps forward a day at a time to Sunday; from a Wednesday this
	 * gives the Sunday eleven days later.
	 */
	public static Date getLastDayOfNextWeek() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		while(calendar.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY){
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTime();
	}
}
