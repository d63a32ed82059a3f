/*
 * Lets a driver close out a car trip by entering start and end mileage and choosing who filled it
 * in, then sends this to CarMgr.CompletePlan. On creation it reads the plan, car and driver from
 * the launching intent and fills the driver spinner. It then starts GetCarEndKilometer, whose
 * result both prefills the start mileage and unlocks the OK button through m_bError. OK validates
 * the inputs, asks for confirmation, and runs the submit on a worker thread that reports back
 * through handler; on success the screen finishes with result code 100.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CarMgr;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CarCompleteActivity extends BaseActivity {
	private Button m_btnOK;
	private Button m_btnBack;
	private Spinner m_spinnerPlan;
	
	private ArrayAdapter<String> m_adapter;
	private EditText m_editStart;
	private EditText m_editEnd;
	
	private String m_szPlanid;
	/**
	 * Start mileage from the intent. It is replaced by the fetched value when the lookup succeeds,
	 * and written to the start field either way.
	 */
	private String m_szStartKilo;
	private String m_szCarID;
	/**
	 * Driver name sent with the submit. It starts as the intent extra and is replaced whenever the
	 * spinner picks a real driver.
	 */
	private String m_szDriverName;
	/**
	 * Becomes true only when GetCarEndKilometer got a mileage back. While false, the OK button
	 * just shows a loading toast, so nothing can be submitted before that lookup succeeds.
	 */
	private boolean m_bError = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_complete);
		
		m_btnOK = (Button) findViewById(R.id.set_btn_ok);
		m_btnBack = (Button) findViewById(R.id.button_back);  
		
		m_editStart = (EditText) findViewById(R.id.start);
		m_editEnd = (EditText) findViewById(R.id.end);
		m_spinnerPlan = (Spinner) findViewById(R.id.spinner_plan);
		
		m_szPlanid = getIntent().getStringExtra("planid");
		m_szStartKilo = getIntent().getStringExtra("startKilo");
		m_szCarID = getIntent().getStringExtra("carId");
		m_szDriverName = getIntent().getStringExtra("drivername");
    	
		m_btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in this order and stop at the first failure: lookup done, start
				// mileage present, a driver chosen, end mileage present, start not above end.
				// Mileages are compared as floats, so a start of 12.5 and an end of 100 passes.
				if (!m_bError) {
					Toast toast = Toast.makeText(CarCompleteActivity.this, "正在加载数据，请等待...", Toast.LENGTH_SHORT);
			        toast.show();
				} else if (m_editStart.getText().toString().equals("")) {
					Toast toast = Toast.makeText(CarCompleteActivity.this, "请输入开始里程", Toast.LENGTH_SHORT);
			        toast.show();
				} else if (m_spinnerPlan.getSelectedItemPosition() == 0x00) {
					Toast toast = Toast.makeText(CarCompleteActivity.this, "请输入填写人", Toast.LENGTH_SHORT);
			        toast.show();
				} else if (m_editEnd.getText().toString().equals("")) {
					Toast toast = Toast.makeText(CarCompleteActivity.this, "请输入结束里程", Toast.LENGTH_SHORT);
			        toast.show();
				} else if (Float.parseFloat(m_editStart.getText().toString()) > Float.parseFloat(m_editEnd.getText().toString())) {
					Toast toast = Toast.makeText(CarCompleteActivity.this, "开始里程不能大于结束里程", Toast.LENGTH_SHORT);
			        toast.show();
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(CarCompleteActivity.this);   
					builder.setMessage("是否结束该行程?");
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										// Completion time as 14 digits, from year down to seconds,
										// formatted when the worker thread runs.
										final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
										
										// The request runs off the UI thread. The outcome reaches the
										// handler as what 0x01 with the flag under key "b". Only that
										// case is handled there.
										new Thread(new Runnable() {
											public void run() {
												// Blocking call whose boolean success flag is all
												// the handler gets; the success text travels in obj.
												boolean b = CarMgr.CompletePlan(CarCompleteActivity.this, m_szDriverName, m_szPlanid, 
														formatter.format(new Date()), m_editStart.getText().toString(), m_editEnd.getText().toString());
												Message message = Message.obtain();
												Bundle bundle = new Bundle();
												
												bundle.putBoolean("b", b);
												message.setData(bundle);
												message.what = 0x01;
												message.obj = "行程已结束";
												handler.sendMessage(message);
											}
										}).start();
								}
							}).setNegativeButton("取消",
							
							new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					});
					// The prompt can only be closed through its two buttons, so the back key
					// cannot dismiss it without a choice.
					builder.setCancelable(false);
					builder.create().show(); 
					 
				}
			}
		});
    	
    	m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
				// Slides out to the right, the same as the back key in onKeyDown.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
    	
    	m_adapter = new ArrayAdapter<String>(CarCompleteActivity.this, android.R.layout.simple_spinner_item);
		// Placeholder at position 0, which the OK check treats as no driver chosen.
		m_adapter.add("请选择填写人");
		for (String szDriver : CarMgr.m_driverList) {
			m_adapter.add(szDriver.trim());
		}
		m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinnerPlan.setAdapter(m_adapter);
		
		// Position 0 is the placeholder entry, so driver i sits at i + 1
		for (int i=0; i < CarMgr.m_driverList.size(); i++) {
			if (CarMgr.m_driverList.get(i).trim().equals(m_szDriverName.trim())) {
				// Names are compared trimmed on both sides. If none matches, the placeholder stays
				// selected.
				m_spinnerPlan.setSelection(i+1);
				break;
			}
		}
		
		m_spinnerPlan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				if (index != 0x00) {
					// Stores the untrimmed list entry, while the spinner shows the trimmed one.
					// Picking the placeholder keeps the previous name.
					m_szDriverName = CarMgr.m_driverList.get(index - 1);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
    	// Started after the listeners are set; the start field and m_bError change only once this
    	// lookup returns.
    	new GetCarEndKilometer().execute();
	}

    /**
     * Built on the UI thread, so handleMessage runs there and may show dialogs and finish the
     * activity.
     */
    Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
	            case 0x01: {
	            	boolean b = msg.getData().getBoolean("b");
					if (b) {
						AlertDialog.Builder builder = new AlertDialog.Builder(CarCompleteActivity.this);   
						builder.setMessage(msg.obj.toString());
						builder.setTitle("提示");
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Result code 100 tells the caller the trip was
											// closed. This exit slides out to the left, unlike the
											// back paths.
											setResult(100);	
											finish();
											overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
									}
								});	
						builder.setCancelable(false);
						// Back may have closed this screen while the request ran.
						if (!isFinishing()) builder.create().show();  
					} else {
						// A false flag from CompletePlan only shows this toast and leaves the
						// screen open for another try.
						Toast toast = Toast.makeText(CarCompleteActivity.this, "计划保存时发生错误", Toast.LENGTH_SHORT);
				        toast.show();
					}
	            	break;
	            }
	            default: {
	            	break;
	            }
            }
        };  
    };
    
    /**
     * Looks up the car's last end mileage off the UI thread. A null answer counts as failure and
     * leaves m_bError false.
     */
    private class GetCarEndKilometer extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {			
			String szKilo = CarMgr.GetCarEndKilometer(m_szCarID);
			if (szKilo == null) {
				m_bError = false;
			} else {
				m_bError = true;
				m_szStartKilo = szKilo;
			}
			return "0";
		}
		
		@Override  
        protected void onPostExecute(String result) {
			if (!m_bError) {
				Toast toast = Toast.makeText(CarCompleteActivity.this, "获取计划失败", Toast.LENGTH_SHORT);
		        toast.show();
			}
			
			// Shows either the fetched mileage or, after a failed lookup, the intent's startKilo
			// value.
			m_editStart.setText(m_szStartKilo);
            super.onPostExecute(result);
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		
    	// The back key closes the screen without setting a result, the same as the back button.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		
    	return b;
	}
}
