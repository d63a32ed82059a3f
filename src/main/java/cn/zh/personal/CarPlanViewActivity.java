/*
 * Shows one car plan's details and, depending on the caller's FLAG, the user's auth level and the
 * plan's state, offers cancel, edit and complete actions. Each onResume starts GetCarDetailTask,
 * which fetches the plan in the background, fills the views, looks up the driver's ID in
 * CarMgr.m_driverInfoList and then starts GetCarDriverInfoTask for the phone, request count and
 * start kilometre. Both tasks write activity fields in doInBackground and read them in
 * onPostExecute. The action buttons read the same fields, so they refuse to act until m_bError
 * shows the detail has loaded. Cancelling runs on a plain thread and reports through the handler,
 * while editing and completing open other screens and close this one when those return result code
 * 100.
 */
package cn.zh.personal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CarMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsCar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CarPlanViewActivity extends BaseActivity {

	private TextView m_textCarType;
	private TextView m_textDriver;
	private TextView m_textPlanDays;
	private TextView m_textPlanpersons;
	private TextView m_textStartPlace;
	private TextView m_textEndPlace;
	private TextView m_textStartTime;
	private TextView m_textTimes;
	private TextView m_textPhone;
	private TextView m_remark;
	private TextView m_textStatus;
	
	private ImageView m_btnCancel;
	private ImageView m_btnUpdate;
	private ImageView m_btnComplete;
	
	private LinearLayout m_linearCancel;
	private LinearLayout m_linearUpdate;
	private LinearLayout m_linearComplete;
	
	private LinearLayout m_linearLine;
	private LinearLayout m_linearKilo;
	
	private Button m_btnBack;
	private ImsCar imsCar;
	// true once the plan detail has been loaded
	private boolean m_bError = false;
	/**
	 * Taken from the intent extra; the value "True" marks a cancelled plan, which hides every
	 * action row at creation and sets the cancelled status label.
	 */
	private String m_szPlanStatus;
	private String m_szCarId;
	/**
	 * Only the value 2 is checked: in update and cancel modes it hides the complete row.
	 */
	private int m_intStatus;
	
	private TextView m_textStartKilo;
	private TextView m_textEndKilo;
	private TextView m_textPlanEnder;
	/**
	 * Filled by GetCarDriverInfoTask from the driver record and handed to the complete screen.
	 */
	private String m_szStartKilo;
	
	private String m_szDriverPhone;
	private String m_szDriverTimes;
	private String m_szDriverID;
	private String m_szPlanID;
	
	
	/**
	 * One of "planview", "update", "cancel" or "complete"; it picks which action rows onCreate
	 * shows.
	 */
	private String FLAG;
	private String m_szPlanDriver;
	private MyApplication m_app;
	/**
	 * Defaults to 0 when the extra is absent; it is only passed on to the edit screen.
	 */
	private long m_ulCarPersons;
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
		 switch (msg.what){
		 case 1:
			boolean m = msg.getData().getBoolean("b");
			if (m){
				AlertDialog.Builder builder = new AlertDialog.Builder(CarPlanViewActivity.this);
				builder.setMessage(msg.obj.toString());
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CarPlanViewActivity.this.finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});

				builder.setCancelable(false);
				AlertDialog alert = builder.create();
				// Back may have closed this screen while the request ran.
				if (!isFinishing()) alert.show();	
				
				
			}else{
				Toast toast = Toast.makeText(CarPlanViewActivity.this,  "计划保存时发生错误" , Toast.LENGTH_SHORT);
				toast.show();
			}
			
			break;
		 }
		}
		};

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_plan_view);
		m_textCarType = (TextView) findViewById(R.id.text_cartype);
		m_textDriver = (TextView) findViewById(R.id.text_driver);
		m_textPlanDays = (TextView) findViewById(R.id.text_plandays);
		m_textPlanpersons = (TextView) findViewById(R.id.text_planpsersons);
		m_textStartPlace = (TextView) findViewById(R.id.text_startplace);
		m_textEndPlace = (TextView) findViewById(R.id.text_end_place);
		m_textStartTime = (TextView) findViewById(R.id.text_start_time);
		m_btnBack = (Button) findViewById(R.id.button_back);
		
		m_remark = (TextView) findViewById(R.id.remark);
		m_textTimes = (TextView) findViewById(R.id.text_times);
		m_textPhone = (TextView) findViewById(R.id.text_phone);
		
		m_textStatus = (TextView) findViewById(R.id.text_status);
		m_textStartKilo =  (TextView) findViewById(R.id.start_kilo);
		m_textEndKilo = (TextView) findViewById(R.id.end_kilo);
		m_textPlanEnder = (TextView) findViewById(R.id.text_plan_ender);
		
		
		m_btnCancel = (ImageView) findViewById(R.id.btn_cancel);
		m_btnComplete = (ImageView) findViewById(R.id.btn_complete);
		m_btnUpdate = (ImageView) findViewById(R.id.btn_update);
		m_linearCancel = (LinearLayout) findViewById(R.id.linear_cancel);
		m_linearUpdate = (LinearLayout) findViewById(R.id.linear_update);
		m_linearComplete = (LinearLayout) findViewById(R.id.linear_complete);
		
		
		m_linearLine = (LinearLayout) findViewById(R.id.kilo_line);
		m_linearKilo = (LinearLayout) findViewById(R.id.kilo_status);
		
		
		Intent intent = getIntent();
		m_szPlanID = intent.getStringExtra("planid");
		m_szPlanStatus = intent.getStringExtra("planstatus");
		FLAG = intent.getStringExtra("FLAG");
		m_szCarId = intent.getStringExtra("carId");
		m_ulCarPersons = intent.getLongExtra("carPersons", 0);
		m_intStatus = intent.getIntExtra("status", 0);
		
		m_app = (MyApplication) getApplication();
		// && binds tighter than ||, so this reads (auth not null and "0") or status "True" or FLAG
		// "planview"; any one of them hides all three rows.
		if (m_app.m_szUserAuth != null && m_app.m_szUserAuth.equals("0") || m_szPlanStatus.equals("True") || FLAG.equals("planview")){
			m_linearCancel.setVisibility(View.GONE);
			m_linearUpdate.setVisibility(View.GONE);
			m_linearComplete.setVisibility(View.GONE);
		} else if (FLAG.equals("update")){
			m_linearCancel.setVisibility(View.VISIBLE);
			m_linearUpdate.setVisibility(View.VISIBLE);
			if (m_intStatus == 2 ){
				m_linearComplete.setVisibility(View.GONE);
			}
		} else if (FLAG.equals("cancel")){
			m_linearCancel.setVisibility(View.VISIBLE);
			if (m_intStatus == 2 ){
				m_linearComplete.setVisibility(View.GONE);
			}
		} else if (FLAG.equals("complete")){
			// Complete mode only forces the complete row visible; cancel and update keep their
			// layout visibility.
			m_linearComplete.setVisibility(View.VISIBLE);
		}
		

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				CarPlanViewActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

			}
		});
		
		m_btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				// False both while the detail is loading and after a failed load.
				if (!m_bError){
					Toast.makeText(CarPlanViewActivity.this, "正在加载数据，请等待...", Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				Intent intent = new Intent(CarPlanViewActivity.this, CarPlanAddActivity.class);
				
				intent.putExtra("FLAG", "update");//编辑状态
				intent.putExtra("planid", m_szPlanID);
				// Sends the loaded plan status, not the extra this screen was opened with.
				intent.putExtra("planstatus", imsCar.m_szPlanStatus);
				intent.putExtra("carId", m_szCarId);
				intent.putExtra("carPersons", m_ulCarPersons);
				intent.putExtra("driver", m_szPlanDriver);
				// onActivityResult ignores the request code and checks only for result 100.
				startActivityForResult(intent, 10);
			

			}
		});
		
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (!m_bError){
					Toast.makeText(CarPlanViewActivity.this, "正在加载数据，请等待...", Toast.LENGTH_SHORT).show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CarPlanViewActivity.this);
				builder.setMessage("是否取消该行程?");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Gives a 14-digit stamp from year to second with no separators, taken
						// when the request starts.
						final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
						// The request runs off the UI thread. The result goes through the
						// handler so success and failure share one display path.
						new Thread(new Runnable() {
							public void run() {
								// This CarMgr call runs on the worker thread, so the UI stays
								// responsive while it waits.
								boolean b = CarMgr.CancelCarPlan(m_szPlanID,formatter.format(new Date()));
								Message message = Message.obtain();
								Bundle bundle = new Bundle();
								bundle.putBoolean("b", b);
								message.setData(bundle);
								message.what = 1;
								// The text is read by the handler only when the result is true.
								message.obj = "行程取消成功";
								handler.sendMessage(message);
							}
						}).start();

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.setCancelable(false);
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		});
		
		m_btnComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if (!m_bError){
					Toast.makeText(CarPlanViewActivity.this, "正在加载数据，请等待...", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent(CarPlanViewActivity.this, CarCompleteActivity.class);
				intent.putExtra("startKilo", m_szStartKilo);
				intent.putExtra("planid", m_szPlanID);
				intent.putExtra("carId", m_szCarId);
				intent.putExtra("drivername", m_szPlanDriver);
				// Request code 20; as with edit, only result 100 matters on return.
				startActivityForResult(intent, 20);

			}
		});

	}



	@Override
	protected void onResume() {
		super.onResume();
		// A new task runs on every resume because an AsyncTask instance can execute only once;
		// this also reloads the plan after returning from the edit or complete screen.
		GetCarDetailTask task = new GetCarDetailTask();
		task.execute();
	}

	private class GetCarDetailTask extends AsyncTask<String, String, String> {


		@Override
		protected String doInBackground(String... params) {
			
			ImsCar car1 = CarMgr.GetCarPlanDetail(m_szPlanID);
			if (car1 == null)
			{
				// A failed refresh resets the flag, so the buttons lock again, while imsCar keeps
				// any plan loaded earlier.
				m_bError = false; 
			}
			else
			{
				m_bError = true;
				imsCar = car1;
			}
			
			// The return value is ignored; onPostExecute reads the fields instead.
			return "0";
		}

		@Override
		protected void onPostExecute(String status) {
			if (m_bError) {
				m_textCarType.setText(imsCar.m_szCarType
						+ "(" + imsCar.m_szCarNumber + ")");
				m_textDriver.setText(imsCar.m_szPlanDriver);
				// Cached for the edit and complete intents.
				m_szPlanDriver = imsCar.m_szPlanDriver;
				m_textPlanDays.setText(imsCar.m_szPlanDays);
				m_textPlanpersons.setText(imsCar.m_ulPlanPersons+"");
				m_textStartPlace.setText(imsCar.m_szPlanStartPlace);
				m_textEndPlace.setText(imsCar.m_szPlanEndPlace);
				m_textStartTime.setText(imsCar.m_szPlanStartDate);
				m_remark.setText(imsCar.m_szPlanRemark);
				
				// Entries are split on "/" as name/id; the first entry whose name matches the plan
				// driver supplies the ID. If none matches, m_szDriverID keeps its earlier value.
				for (String driverinfo:CarMgr.m_driverInfoList){
					String[] strInfo;
					strInfo = driverinfo.trim().split("/");
					
					if (strInfo[0].equals(imsCar.m_szPlanDriver.trim())) {
						m_szDriverID = strInfo[1];
						
						break;
					}
				}

				// Started only after the ID lookup so the driver task reads the ID just found.
				GetCarDriverInfoTask task = new GetCarDriverInfoTask();
				task.execute();
				
				if (m_szPlanStatus.equals("True")){
					m_textStatus.setText("已取消");
				}else{
					// status1 starts at 0, so an exception in parsing or comparing ends in the
					// status-0 branch. Empty plan days count as 0, e.g. "" gives iplandays 0 while
					// "3" gives 3.
					int status1 = 0;
					int iplandays = 0;
					try{
						if (!imsCar.m_szPlanDays.equals("")){
							iplandays = Integer.parseInt(imsCar.m_szPlanDays); 
						}
						
						status1 = CarMgr.ComparePlanStatus(imsCar.m_szPlanStartDate,iplandays );
					} catch (Exception e){
						e.printStackTrace();
					}
				
					// Code 0 also hides cancel and update; codes 1 and 2 only set the label, and
					// any other value leaves the label unchanged.
					if (status1 == 0) {
						m_textStatus.setText("外派中");
						m_linearCancel.setVisibility(View.GONE);
						m_linearUpdate.setVisibility(View.GONE);
					} else if (status1 == 1) {
						m_textStatus.setText("外派中");
					} else if (status1 == 2) {
						m_textStatus.setText("待出发");
					} 
				} 

				if (imsCar.m_szEndKilometer == null || imsCar.m_szEndKilometer.equals("")){
					// Complete is offered only when the end kilometre is null, not empty, the user
					// auth is "1", and the plan is neither cancelled nor opened to view only. An
					// empty string leaves the button as it is.
					if (imsCar.m_szEndKilometer == null && CarPlanViewActivity.this.m_app.m_szUserAuth != null && CarPlanViewActivity.this.m_app.m_szUserAuth.equals("1")
							&& !m_szPlanStatus.equals("True") && !FLAG.equals("planview")){
						m_linearComplete.setVisibility(View.VISIBLE);
					}
				}else{

					// Any positive end kilometre, e.g. "12.5", marks the plan finished and
					// overrides the label and rows set above; "0" changes nothing here.
					if (Float.parseFloat(imsCar.m_szEndKilometer) > 0 ){
						
						m_textStatus.setText("已结束");
						m_linearCancel.setVisibility(View.GONE);
						m_linearUpdate.setVisibility(View.GONE);
						m_linearComplete.setVisibility(View.GONE);
						
						m_linearLine.setVisibility(View.VISIBLE);
						m_linearKilo.setVisibility(View.VISIBLE);
						m_textStartKilo.setText(imsCar.m_szStartKilometer);
						m_textEndKilo.setText(imsCar.m_szEndKilometer);
						m_textPlanEnder.setText(imsCar.m_szPlanEnder);
					}
				}

			} else {  

				Toast toast = Toast.makeText(CarPlanViewActivity.this,  "获取计划失败" , Toast.LENGTH_SHORT);
				toast.show();
			}
			super.onPostExecute(status);
		}

	}

	private class GetCarDriverInfoTask extends AsyncTask<String, String, String> {
		/**
		 * Opposite sense to m_bError: true here means the lookup failed.
		 */
		protected boolean bError = false;

		@Override
		protected String doInBackground(String... params) {
			
			// Uses whatever ID the detail task found, which may be unset if no driver entry
			// matched.
			ImsCar car1 = CarMgr.GetCarDriverID(m_szDriverID);
			if (car1 == null){
				bError = true;
			}else{
				bError = false;
				m_szDriverPhone = car1.m_szDriverPhoneNum;
				m_szDriverTimes = car1.m_szCarDriverReqTimes; 
				// The complete screen reads this value.
				m_szStartKilo = car1.m_szStartKilometer;
			}
			
			return "0";
		}

		@Override
		protected void onPostExecute(String status) {
			if (bError){
				Toast toast = Toast.makeText(CarPlanViewActivity.this, "获取司机信息失败" , Toast.LENGTH_SHORT);
				toast.show();
			}else{
				m_textPhone.setText(m_szDriverPhone);
				m_textTimes.setText(m_szDriverTimes);
			}
			super.onPostExecute(status);
		}

	}
	

	@Override
	public void onBackPressed() {
		
		CarPlanViewActivity.this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and the screen closed directly, so super never sees that key;
		// every other key goes to the default handling.
		boolean bDispathKeyEvent = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CarPlanViewActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			bDispathKeyEvent = super.onKeyDown(keyCode, event);
		}
 
		return bDispathKeyEvent;
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		// Result 100 from either child screen closes this one as well; any other result leaves it
		// open, and onResume reloads the plan.
		if(resultCode==100){  
			finish();
		}  
	} 
	
}
