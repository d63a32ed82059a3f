/*
 * Shows a list of cars, reloads it from CarMgr.GetCarList in a background task on every resume,
 * and renders each row with a status worked out from the plan start date and plan days. The
 * adapter reads the activity's m_listData field directly. onResume empties that list, and
 * GetCarListTask later swaps in the loaded list on the UI thread and notifies the adapter. Tapping
 * a row opens CarSingleListActivity with that car's fields as extras, and the all button opens
 * CarAllListActivity. The back button and the back key both finish with the same left-to-right
 * transition.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CarMgr;
import cn.zh.data.ImsCar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class CarListActivity extends BaseActivity {

	private Button	m_btnBack;
	private Button m_btnAll;
	private ListView	m_carList;
	private MyCarListAdapter	m_adapter;
	/**
	 * The adapter always reads this field, so replacing the reference and then calling
	 * notifyDataSetChanged is enough to show new data. It must not be null, because getCount calls
	 * size() on it.
	 */
	private List<ImsCar> m_listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_list);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnAll = (Button) findViewById(R.id.button_all);
		m_carList = (ListView) findViewById(R.id.list_car);
		m_btnAll.setVisibility(View.VISIBLE);
		
		m_listData = new ArrayList<ImsCar>();
		m_adapter = new MyCarListAdapter();
		m_carList.setAdapter(m_adapter);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnAll.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CarListActivity.this, CarAllListActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
		});
		
		m_carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						// arg2 is the clicked row position, used as a direct index into
						// m_listData, the same index getItem uses.
						String carId = m_listData.get(arg2).m_szCarID;
						long carpersons = m_listData.get(arg2).m_ulCarPersons;
						// For example, type "Bus" and number "A12" give the title "Bus(A12)", the
						// same text the row shows.
						String title = m_listData.get(arg2).m_szCarType+"(" + m_listData.get(arg2).m_szCarNumber+")";	
						Intent intent = new Intent(CarListActivity.this, CarSingleListActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("carId", carId);
						intent.putExtra("carpersons",carpersons);
						intent.putExtra("carplace", m_listData.get(arg2).m_szCarStartPlace);
						intent.putExtra("cardriver", m_listData.get(arg2).m_szCarDriverName);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing first leaves the list empty while the task runs. If the load fails it stays
		// empty, because onPostExecute only swaps in data on success.
		m_listData.clear();
		m_adapter.notifyDataSetChanged();
		
		GetCarListTask getListTask = new GetCarListTask();
    	getListTask.execute();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the superclass does not handle it after this
		// finish and transition.
		boolean bRet = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		}
		else {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}

	/**
	 * doInBackground only records the outcome in bError and m_loadedList; onPostExecute applies it
	 * on the UI thread, so m_listData only ever changes there. The constant "0" result is only
	 * passed on to super.
	 */
	private class GetCarListTask extends AsyncTask<String, String, String>{
    	protected boolean bError = false;
    	private List<ImsCar> m_loadedList = null;
    	
		@Override
		protected String doInBackground(String... params) {
			List<ImsCar> result = CarMgr.GetCarList(CarListActivity.this);
			
			// A null result counts as failure. An empty list counts as success and simply shows no
			// rows.
			if (result == null) {
				bError = true;
			}
			else {
				bError = false;
				m_loadedList = result;
			}
			return "0";
		}
		
		@Override
        protected void onPostExecute(String result)
        {
        	if (bError) {
        		Toast mToast = Toast.makeText(CarListActivity.this, "获取计划失败", Toast.LENGTH_SHORT);
        		mToast.show();
        	}
        	if (!bError) {
        		m_listData = m_loadedList;
        	}
        	m_adapter.notifyDataSetChanged();
        	
            super.onPostExecute(result);
        }
    }
	
	
	private class MyCarListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_listData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return m_listData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The item id is just the row position.
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;

			// A recycled row reuses the ViewHolder stored in its tag, so any view not written
			// below keeps whatever an earlier item put there.
			if (arg1 == null) {
				holder = new ViewHolder();

				arg1 = LayoutInflater.from(CarListActivity.this).inflate(R.layout.car_list_item, null);
				holder.m_textCarNumber = (TextView) arg1.findViewById(R.id.text_carnumber);
				holder.m_textCarStartTime = (TextView) arg1.findViewById(R.id.text_carstarttime);
				holder.m_textCarStatus = (TextView) arg1.findViewById(R.id.text_carstatus);
				holder.m_textCarStartPlace = (TextView) arg1.findViewById(R.id.text_carstartplace);
				holder.m_textCarEndPlace = (TextView) arg1.findViewById(R.id.text_carendplace);
				holder.m_textCarDriver = (TextView) arg1.findViewById(R.id.text_cardriver);
				holder.m_textCarPersons=(TextView)arg1.findViewById(R.id.text_carpersons);
				holder.m_carImage = (ImageView) arg1.findViewById(R.id.car_image);
				
				arg1.setTag(holder);
			}
			else {
				holder = (ViewHolder)arg1.getTag();
			}
			ImsCar carItem = m_listData.get(arg0);
			
			// Car image drawable is named after the car ID with digits stripped
			if (carItem.m_szCarID != null && !carItem.m_szCarID.equals("")) {
				// Dashes become underscores before digits are stripped and the name is lowercased,
				// so "AB-12" becomes "ab_". getIdentifier returns 0 when no drawable has that
				// name, which selects the car_bank fallback. A null or empty ID leaves the image
				// untouched.
				String imageID = carItem.m_szCarID.replace("-", "_").replaceAll("\\d+", "").toLowerCase();
				int id = getResources().getIdentifier(imageID, "drawable", "cn.zh"); 
				if(id!=0){
					holder.m_carImage.setImageResource(id);
				}else{
					holder.m_carImage.setImageDrawable(CarListActivity.this.getResources().getDrawable(R.drawable.car_bank));
				}
			}
			
			boolean bIdle = false;
			int planStatus = 0;
			// planDays stays 0 when m_szPlanDays is null or empty, and a ParseException from
			// ComparePlanStatus leaves planStatus at 0.
			int planDays = 0;
			try {
				if (carItem.m_szPlanDays != null&& !carItem.m_szPlanDays.equals("")) {
					planDays = Integer.parseInt(carItem.m_szPlanDays);
				}
				planStatus = CarMgr.ComparePlanStatus(carItem.m_szPlanStartDate, planDays);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// A start date of "0" marks an idle car. This check runs before planStatus, so an idle
			// car is shown as idle even when planStatus is 0. Plan fields are blanked, the car's
			// own driver is shown, and persons read as plan/capacity, for example 3/7.
			if (carItem.m_szPlanStartDate.equals("0")) {
				holder.m_textCarStatus.setText("闲置中");
				holder.m_textCarStartPlace.setText("");
				holder.m_textCarEndPlace.setText("");
				holder.m_textCarStartTime.setText("");
				holder.m_textCarPersons.setText(carItem.m_ulPlanPersons+"/"+carItem.m_ulCarPersons);
				holder.m_textCarDriver.setText(carItem.m_szCarDriverName.trim());
				bIdle = true;
				holder.m_textCarStatus.setTextColor(CarListActivity.this.getResources().getColor(R.color.white_color));
			}
			else if (planStatus == 0 || planStatus == 1) {
				holder.m_textCarStatus.setText("外派中");
				holder.m_textCarStatus.setTextColor(CarListActivity.this.getResources().getColor(R.color.white_color));
			}
			else if (planStatus == 2) {
				holder.m_textCarStatus.setText("待出发");
				holder.m_textCarStatus.setTextColor(CarListActivity.this.getResources().getColor(R.color.white_color));
			}
			holder.m_textCarNumber.setText(carItem.m_szCarType+"(" + carItem.m_szCarNumber +")");
			
			// bIdle is set only in the idle branch, so every other car shows its plan details.
			if (!bIdle) {
				if (carItem.m_szPlanStartDate != null
						&& carItem.m_szPlanStartDate.contains(":")) {
					// The last ":" segment is dropped, so "08:30:00" shows as "08:30". A value
					// without ":" is shown unchanged.
					String time = carItem.m_szPlanStartDate.substring(0, carItem.m_szPlanStartDate.lastIndexOf(":"));
					holder.m_textCarStartTime.setText(time);
				}
				else {
					holder.m_textCarStartTime.setText(carItem.m_szPlanStartDate);
				}
				
				holder.m_textCarStartPlace.setText(carItem.m_szPlanStartPlace);
				holder.m_textCarEndPlace.setText(carItem.m_szPlanEndPlace);
				holder.m_textCarDriver.setText(carItem.m_szPlanDriver.trim());
				holder.m_textCarPersons.setText(carItem.m_ulPlanPersons+"/"+carItem.m_ulCarPersons);
			}
			
			return arg1;
		}
		
		/**
		 * Holds one row's child views so they are looked up once per inflated row.
		 */
		private class ViewHolder {
			public TextView	m_textCarNumber;
			public TextView m_textCarStartTime;
			public TextView m_textCarStatus;
			public TextView m_textCarStartPlace;
			public TextView m_textCarEndPlace;
			public TextView m_textCarDriver;
			public TextView m_textCarPersons;
			public ImageView m_carImage;
		}
	}
}
