/*
 * Shows the reservation plans of one car, named by the intent extras, as a paged list that grows
 * when the user scrolls to its footer. onResume starts each load over: it resets startRow, empties
 * m_listData and bumps m_nLoadGen. FetchCarList then launches one GetCarListTask per page, and its
 * onPostExecute appends the page to m_listData through m_listResult and MyCarListAdapter.setList.
 * The adapter draws each plan with its status and evaluation entry. Tapping a row opens
 * CarPlanViewActivity with a FLAG chosen by compareTime, and the add button opens
 * CarPlanAddActivity for this car.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CarMgr;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsCar;

import com.ant.liao.GifView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarSingleListActivity extends BaseActivity {
	private String m_szCarId;
	private String m_szTitle;// 车辆编号
	private TextView m_textTitle;// title
	private String m_szCarPlace; // 目的地
	private String m_szDriver;//驾驶员姓名
	/**
	 * Passed on to the add and view screens under the key carPersons; 0 when the intent carries no
	 * carpersons extra.
	 */
	private long m_ulCarPersons = 0;// 可用座位数

	private Button m_btnBack;
	private Button m_btnAdd;
	// 车辆列表
	private List<ImsCar> m_listData;
	/**
	 * Hand-off slot, set to the latest successful page just before setList appends it to
	 * m_listData; only m_listData backs the adapter.
	 */
	private List<ImsCar> m_listResult;
	// Bumped on every reload so that pages from earlier loads are dropped.
	private int m_nLoadGen = 0;

	private ListView m_carListView;
	private MyCarListAdapter m_adapter;
	private View m_viewMore;
	private GifView m_viewLoad;

	/**
	 * 1-based first row of the next page to request; FetchCarList advances it and onResume resets
	 * it.
	 */
	private int startRow;
	private int PageSize;
	private MyApplication m_app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_list);
		
		//车辆预约信息页面
		m_btnBack = (Button) findViewById(R.id.button_back);
		// button_all is reused as the add button; it is made visible only after a successful load
		// when m_szUserAuth is "1".
		m_btnAdd = (Button) findViewById(R.id.button_all);
		m_carListView = (ListView) findViewById(R.id.list_car);
		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_btnAdd.setText("添加");
		m_app = (MyApplication) this.getApplication();
		m_szTitle = getIntent().getStringExtra("title");
		m_szCarId = getIntent().getStringExtra("carId");
		m_ulCarPersons = getIntent().getLongExtra("carpersons", 0);
		m_szCarPlace =  getIntent().getStringExtra("carplace");//目的地
		m_szDriver = getIntent().getStringExtra("cardriver");
		m_textTitle.setText(m_szTitle);

		// These are starting values only; no fetch starts here, because onResume runs after
		// onCreate, sets startRow to 1 again and makes the first request.
		startRow = 1;
		PageSize = 10;
		
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView) m_viewMore.findViewById(R.id.gif_load1);
		m_viewLoad.setGifImage(R.drawable.loading);
		// The footer is the list's last item, so the ListView count is one more than
		// m_listData.size(); both the scroll test and the click guard rely on this.
		m_carListView.addFooterView(m_viewMore);
		m_carListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 加载更多
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// A page is requested when scrolling stops with the footer as the last visible
					// item: with 10 plans loaded the count is 11, so this fires when position 10,
					// the footer, is in view.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						m_viewMore.setVisibility(View.VISIBLE);
						FetchCarList();
					} else {
						m_viewMore.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

			}
		});
		
		// 返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		m_btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CarSingleListActivity.this, CarPlanAddActivity.class);
				intent.putExtra("carId", m_szCarId);
				intent.putExtra("title", m_szTitle);
				intent.putExtra("driver", m_szDriver);
				intent.putExtra("FLAG", "AddPlan");
				intent.putExtra("carPersons", m_ulCarPersons);
				intent.putExtra("carplace",m_szCarPlace);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});

		// Created before the first fetch; onResume clears it and each successful page is appended,
		// so it holds every page loaded since the last resume.
		m_listData = new ArrayList<ImsCar>();

		m_adapter = new MyCarListAdapter();
		m_carListView.setAdapter(m_adapter);

		m_carListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// 点击的是底部加载视图
				if (arg2 >= m_listData.size()) {
					return;
				}
				ImsCar imsCar = m_listData.get(arg2);
            	// status stays 0 when ComparePlanStatus throws ParseException; a null or empty
            	// m_szPlanDays counts as 0 days.
            	int status = 0;
            	try {
            		int days = 0;
            		if(imsCar.m_szPlanDays != null && !imsCar.m_szPlanDays.equals("")){
            			days = Integer.parseInt(imsCar.m_szPlanDays);
            		}
					status = CarMgr.ComparePlanStatus(imsCar.m_szPlanStartDate, days);
				} catch (ParseException e) {
					e.printStackTrace();
				}
            	
            	String creatTime = imsCar.m_szPlanCreateTime;
            	// Only the date part of nowTime is read by compareTime, so the time of day has no
            	// effect on the FLAG.
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            	String nowTime = sdf.format(new Date());
            	
            	Intent intent = new Intent(CarSingleListActivity.this,CarPlanViewActivity.class);
            	// compareTime only returns 1, 2 or 3, and all three calls get the same inputs, so
            	// exactly one FLAG is set. A plan created today or yesterday gets update, an older
            	// or later one cancel, and an unparsable creation time complete. Example: created
            	// three days ago gives t = 3, status 2 and FLAG cancel.
            	if (compareTime(creatTime, nowTime) == 1) {
            		intent.putExtra("FLAG", "update");
            	}else if(compareTime(creatTime, nowTime) == 2){
            		intent.putExtra("FLAG", "cancel");
				}else if(compareTime(creatTime, nowTime) == 3){
					intent.putExtra("FLAG", "complete");
				}
            	
				intent.putExtra("status", status);				
				intent.putExtra("planid", imsCar.m_szPlanID);
				intent.putExtra("planstatus", imsCar.m_szPlanStatus);
				intent.putExtra("carId", m_szCarId);
				intent.putExtra("carPersons", m_ulCarPersons);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume reloads from row 1, so the list is rebuilt after returning from the add,
		// view or evaluation screens. Bumping m_nLoadGen makes tasks still running from before the
		// reset discard their pages instead of appending them.
		startRow = 1;
		m_listData.clear();
		m_nLoadGen++;

		FetchCarList();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandle = false;
		// The back key leaves with the same slide-out animation as the back button and reports the
		// key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			bHandle = true;
		} else {
			bHandle = super.onKeyDown(keyCode, event);
		}

		return bHandle;
	}

	
	/**
	 * startRow advances as soon as the task is launched, and steps back when that page fails.
	 * With PageSize 10, successive calls ask for rows 1, 11, 21 and so on.
	 */
	private void FetchCarList() {
		m_adapter.notifyDataSetChanged();
		// The task copies startRow and PageSize when it is built, so advancing startRow on the
		// next line does not change the page it requests.
		new GetCarListTask(startRow, PageSize).execute();
		startRow += PageSize;
	}

	/**
	 * Keeps its page in its own field and hands it to m_listResult on the UI thread. A null
	 * result means the fetch failed.
	 */
	private class GetCarListTask extends AsyncTask<String, String, String> {
		/**
		 * Written in doInBackground and read in onPostExecute; true when CarMgr.GetCarPlanList
		 * returned null.
		 */
		protected boolean bError = false;
		private List<ImsCar> m_listTaskResult;
		/**
		 * Captured when the task is constructed on the UI thread, then compared with the current
		 * m_nLoadGen in onPostExecute.
		 */
		private final int nLoadGen = m_nLoadGen;
		int nStartRow = 0;
		int nPageSize = 0;

		public GetCarListTask(int nStartRow, int nPageSize) {
			this.nStartRow = nStartRow;
			this.nPageSize = nPageSize;
		}

		@Override
		protected String doInBackground(String... params) {
			m_listTaskResult = CarMgr.GetCarPlanList(CarSingleListActivity.this, m_szCarId, nStartRow,
					nPageSize);
			if (m_listTaskResult == null) 
				bError = true; 
			else 
				bError = false;
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			// A stale task from before the last onResume changes neither startRow nor the list.
			if (nLoadGen != m_nLoadGen) {
				super.onPostExecute(result);
				return;
			}
			// The rewind only happens if no later fetch has moved startRow since. After asking for
			// row 11, startRow is 21, and a failure sets it back to 11. If a fetch for row 21 was
			// started in the meantime, startRow is 31 and stays.
			if (bError == true) {
				// The failed page is asked for again by the next fetch.
				if (startRow == nStartRow + nPageSize)
					startRow = nStartRow;
				Toast toast = Toast.makeText(CarSingleListActivity.this, "获取计划失败",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// Once shown, the add button is not hidden again by this code.
				if(m_app.m_szUserAuth != null && m_app.m_szUserAuth.equals("1")){
					m_btnAdd.setVisibility(View.VISIBLE);
				}
				
				// The footer stays hidden until the next scroll to the bottom shows it again.
				m_viewMore.setVisibility(View.INVISIBLE);
				
				m_listResult = m_listTaskResult;
				m_adapter.setList();
				m_adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private class MyCarListAdapter extends BaseAdapter {
		public int getCount() {
			return m_listData.size();
		}

		public Object getItem(int position) {
			return m_listData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Appends m_listResult in order without clearing, so pages accumulate; onResume does the
		 * clearing. onPostExecute calls it only on success, so m_listResult is non-null here.
		 */
		public void setList() {
			for (ImsCar item : m_listResult) 				
				m_listData.add(item);			
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ImsCar carItem = m_listData.get(position);

			ViewHolder holder;
			// Views are recycled through the ViewHolder kept in the tag, so the child views are
			// looked up only once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						CarSingleListActivity.this).inflate(
						R.layout.car_list_item, null);
				holder.m_textCarStartTime = (TextView) convertView.findViewById(R.id.text_carstarttime);
				holder.m_textCarStartPlace = (TextView) convertView.findViewById(R.id.text_carstartplace);
				holder.m_textCarEndPlace = (TextView) convertView.findViewById(R.id.text_carendplace);
				holder.m_textCarDriver = (TextView) convertView.findViewById(R.id.text_cardriver);
				holder.m_textCarPersons = (TextView) convertView.findViewById(R.id.text_carpersons);
				holder.m_linearCar = (LinearLayout) convertView.findViewById(R.id.linear_car);
				holder.m_textCarStatus = (TextView) convertView.findViewById(R.id.text_carstatus);
				holder.m_textEval = (TextView) convertView.findViewById(R.id.text_eval);
				holder.m_textCarNumber = (TextView) convertView.findViewById(R.id.text_carnumber);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows are recycled, so per-row state is reset here: the label returns to its default
			// text. The already-rated branch also removes any click listener left over from an
			// earlier row.
			holder.m_textEval.setText("用车评价");
			// The evaluation entry appears only on plans whose m_szUserName matches the local
			// user; "true" in m_szIsFeedBack marks the plan as already rated.
			if (carItem.m_szUserName.equals(m_app.GetLocalUserInfo().m_szUserName)) {
				if (carItem.m_szIsFeedBack.equals("true")) {
					holder.m_textEval.setVisibility(View.VISIBLE);
					holder.m_textEval.setText("已评价");
					holder.m_textEval.setOnClickListener(null);
				} else {
					holder.m_textEval.setVisibility(View.VISIBLE);
					holder.m_textEval.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(CarSingleListActivity.this, CarEvaluationActivity.class);
							intent.putExtra("Driver", carItem.m_szPlanDriver);
							intent.putExtra("ulPlanID", carItem.m_szPlanID);
							intent.putExtra("CFFAppraiser",m_app.GetLocalUserInfo().m_szNickName);
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
						}
					});
				}
			} else {
				holder.m_textEval.setVisibility(View.GONE);					 
			}
			
			// 车辆相关信息
			holder.m_linearCar.setVisibility(View.GONE);
			holder.m_textCarNumber.setVisibility(View.GONE);
			
            int status = 0;
            try {
            	int days = 0;
        		if(carItem.m_szPlanDays != null && !carItem.m_szPlanDays.equals("")){
        			days = Integer.parseInt(carItem.m_szPlanDays);
        		}
            	status = CarMgr.ComparePlanStatus(carItem.m_szPlanStartDate, days);
         		} catch (ParseException e) {
                 	e.printStackTrace();
         	}
            
            // Precedence: "True" in m_szPlanStatus means cancelled. Otherwise a recorded end
            // kilometre means completed. Otherwise a ComparePlanStatus result of 0 or 1 gives 外派中,
            // and 2 gives 待出发.
            if (carItem.m_szPlanStatus.equals("True")) {
            	holder.m_textCarStatus.setText("已取消");
        	} else {
				if(carItem.m_szEndKilometer!=null && carItem.m_szEndKilometer.length()>0)
					holder.m_textCarStatus.setText("已完成");			
				else if(status ==0 || status==1)
					holder.m_textCarStatus.setText("外派中");
				else if (status ==2)
					holder.m_textCarStatus.setText("待出发");
			}

			// Everything from the last colon on is dropped, so a start time ending in 08:30:00
			// shows as 08:30; a value without a colon is shown unchanged.
			if(carItem.m_szPlanStartDate != null && carItem.m_szPlanStartDate.contains(":")){
				String time = carItem.m_szPlanStartDate.substring(0, carItem.m_szPlanStartDate.lastIndexOf(":"));
				holder.m_textCarStartTime.setText(time);
			}else{
				holder.m_textCarStartTime.setText(carItem.m_szPlanStartDate);
			}
			holder.m_textCarStartPlace.setText(carItem.m_szPlanStartPlace);
			holder.m_textCarEndPlace.setText(carItem.m_szPlanEndPlace);
			holder.m_textCarDriver.setText(carItem.m_szPlanDriver);
			// Shown as planned persons over car seats, for example 3/7.
			holder.m_textCarPersons.setText(carItem.m_ulPlanPersons + "/"
					+ carItem.m_ulCarPersons);
			return convertView;
		}

		private class ViewHolder {
 			public LinearLayout m_linearCar;
			public TextView m_textCarStartTime;
			public TextView m_textCarStartPlace;
			public TextView m_textCarEndPlace;
			public TextView m_textCarDriver;
			public TextView m_textCarPersons;
			public TextView m_textCarStatus;
			public TextView m_textEval;
			public TextView m_textCarNumber;
		}
	}
	/**
	 * 比较两个日期相差的天数
	 * @param time1
	 * @param time2
	 * @return 1 相差0~1天 ; 2 其他； 3 日期解析失败
	 */
	private int compareTime(String time1, String time2) {
		int status;
		// The pattern covers only the date and a following space. parse(String) stops once the
		// pattern is matched, so a trailing HH:mm:ss is ignored and both values are taken at
		// midnight.
		SimpleDateFormat smdf = new SimpleDateFormat("yyyy/MM/dd ");
		try {
			Date start = smdf.parse(time1);// 计划创建日期
			Date end = smdf.parse(time2);

			 // Whole days from creation to now, truncated by the division: created today gives t =
			 // 0 and yesterday gives 1, both status 1; two days ago gives t = 2 and status 2.
			 long t = (end.getTime() - start.getTime()) / (1000*60*60*24);
			 System.out.println(t);
			 if (t >= 0 && t <= 1) {
				 status = 1;
			}else {
				status = 2;
			}
			
		} catch (ParseException e) {
			status = 3;
			e.printStackTrace();
		}
		return status;
	}
}
