/*
 * Shows a paged list of car plans filtered by one of three states. Pages of 10 are loaded from
 * CarMgr.GetAllCarPlanList on background AsyncTasks and appended to m_listData, which the adapter
 * renders. A fresh load resets startRow to 1 and clears the list; it happens in onResume and
 * whenever a state button is tapped, and scrolling to the footer asks for the next page. Every
 * fetch bumps m_nLoadSeq and each task keeps the value it started with, so only the newest task's
 * result is applied. Tapping a row opens CarPlanViewActivity with that plan's id, status and car
 * id.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CarMgr;
import cn.zh.data.ImsCar;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;

public class CarAllListActivity extends BaseActivity
{
	private Button m_btnBack;
	private Button m_btnOut;
	private Button m_btnWait;
	private Button m_btnComplete;
	private Button m_btnAll;
	private ListView m_carListView;
	private LinearLayout m_linearStatus;
	private MyCarListAdapter m_adapter;
	/**
	 * Every row loaded so far for the current state; pages are appended to it and it is cleared on
	 * each reset.
	 */
	private List<ImsCar> m_listData;
	/**
	 * The most recent page returned by a task, copied into m_listData by the adapter's setList.
	 */
	private List<ImsCar> m_listResult;
	/**
	 * 1-based first row of the next page to request. It moves forward by PageSize each time a page
	 * loads.
	 */
	private int startRow;
	/**
	 * Incremented by each fetch; a task whose captured value no longer matches drops its result,
	 * so a slow response for an earlier state or reset is not appended after a newer one.
	 */
	private int m_nLoadSeq;
	private int PageSize;
	/**
	 * The current filter passed to CarMgr and also shown as the status text on every row; it
	 * starts at 待出发, matching the first button.
	 */
	private String m_szPlanState;
	/**
	 * Footer with a loading animation; it is shown when a bottom-scroll fetch starts and hidden
	 * once a page arrives.
	 */
	private View m_viewMore;
	private GifView m_viewLoad;
	private LinearLayout m_linearDivider;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_car_list);
		
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_btnAll = (Button)findViewById(R.id.button_all);
		m_btnOut = (Button)findViewById(R.id.btn_out);
		m_btnWait = (Button)findViewById(R.id.btn_wait);
		m_btnComplete = (Button)findViewById(R.id.btn_complete);		
		m_btnAll.setVisibility(View.GONE);
		m_carListView = (ListView)findViewById(R.id.list_car);
		m_linearStatus = (LinearLayout)findViewById(R.id.linear_status);
		m_linearDivider= (LinearLayout)findViewById(R.id.linear_divider);
		
		//上拉加载时的布局    
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView)m_viewMore.findViewById(R.id.gif_load1);		
		m_viewLoad.setGifImage(R.drawable.loading);	
		// The footer sits after the data rows, at position m_listData.size().
		m_carListView.addFooterView(m_viewMore);	
		
		m_linearStatus.setVisibility(View.VISIBLE);
		m_linearDivider.setVisibility(View.VISIBLE);
		startRow = 1;
		PageSize = 10;
		m_szPlanState = "待出发";
		m_listData = new ArrayList<ImsCar>();
		m_adapter = new MyCarListAdapter();
		m_carListView.setAdapter(m_adapter);
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		
		m_carListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	 	    @Override
	 	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	 	    {
	 	    	// The footer also reports clicks, at the position just past the data, so such
	 	    	// positions are ignored.
	 	    	if(position >= m_listData.size())
	 	    	{
	 	    		return;
	 	    	}
	 	    	ImsCar carItem = m_listData.get(position);
	 	    	Intent intent = new Intent(CarAllListActivity.this,CarPlanViewActivity.class);
	 	    	intent.putExtra("FLAG","planview");
	 			intent.putExtra("planid", carItem.m_szPlanID);
	 			intent.putExtra("planstatus", carItem.m_szPlanStatus);
	 			intent.putExtra("carId", carItem.m_szCarID);
	 			CarAllListActivity.this.startActivity(intent);
	 			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	 	    }
	 	});
		
		m_carListView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
	         @Override
	         public void onScrollStateChanged(AbsListView view, int scrollState) 
	         {
	            if (scrollState == this.SCROLL_STATE_IDLE) 
	            {	
	        		// getCount includes the footer, so this holds when the footer is the last
	        		// visible row; with 20 rows loaded the footer is at position 20 and getCount
	        		// returns 21.
	        		if (view.getLastVisiblePosition() == (view.getCount() - 1)) 
	                {   
	        			m_viewMore.setVisibility(View.VISIBLE);
	        			FetchAllCarList();
	                }
	                else
	                {	
	                	m_viewMore.setVisibility(View.INVISIBLE);
	                }
	            }
	         }
	         
	         @Override
	         public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
	         {
	         
	         }
		});
		
		m_btnWait.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v)
			{	
				// Switching state restarts paging from row 1 with an empty list before fetching;
				// the button backgrounds then mark this one as selected.
				m_szPlanState = "待出发";
				startRow = 1;
				m_listData.clear();
				FetchAllCarList();
				
				m_btnWait.setBackgroundResource(R.drawable.left_press);
				m_btnWait.setTextColor(getResources().getColor(R.color.white_color));
				m_btnOut.setBackgroundResource(R.drawable.center_normal);
				m_btnOut.setTextColor(getResources().getColor(R.color.status_back));
				m_btnComplete.setBackgroundResource(R.drawable.right_normal);
				m_btnComplete.setTextColor(getResources().getColor(R.color.status_back));
			}
		});
		
		m_btnOut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				m_szPlanState = "外派中";
				startRow = 1;
				m_listData.clear();
				FetchAllCarList();
				
				m_btnWait.setBackgroundResource(R.drawable.left_normal);
				m_btnWait.setTextColor(getResources().getColor(R.color.status_back));
				m_btnOut.setBackgroundResource(R.drawable.center_press);
				m_btnOut.setTextColor(getResources().getColor(R.color.white_color));
				m_btnComplete.setBackgroundResource(R.drawable.right_normal);
				m_btnComplete.setTextColor(getResources().getColor(R.color.status_back));
			}
		});
		
		m_btnComplete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{		
				m_szPlanState = "已完成";
				startRow = 1;
				m_listData.clear();
				FetchAllCarList();
				
				m_btnWait.setBackgroundResource(R.drawable.left_normal);
				m_btnWait.setTextColor(getResources().getColor(R.color.status_back));
				m_btnOut.setBackgroundResource(R.drawable.center_normal);
				m_btnOut.setTextColor(getResources().getColor(R.color.status_back));
				m_btnComplete.setBackgroundResource(R.drawable.right_press);
				m_btnComplete.setTextColor(getResources().getColor(R.color.white_color));
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloads from row 1 whenever the screen comes to the front, including right after
		// onCreate.
		startRow = 1;
		m_listData.clear();
		FetchAllCarList();
	}
	
	/**
	 * The adapter is notified first so a cleared list shows at once. startRow moves forward when
	 * the page has loaded. With page size 10, loads request rows 1, 11, 21 and so on.
	 */
	private void FetchAllCarList()
	{		
		m_adapter.notifyDataSetChanged();
		m_nLoadSeq++;
		new GetCarListTask(startRow, PageSize).execute();
	}
	
	/**
	 * Loads one page in doInBackground and applies it on the UI thread in onPostExecute.
	 */
	private class GetCarListTask extends AsyncTask<String,String,String>
    {
		/**
		 * Set in doInBackground when CarMgr returns null, and read in onPostExecute.
		 */
		protected boolean bError = false;
		int nStartRow = 0;
		int nPageSize = 0;
		int nLoadSeq = 0;
		List<ImsCar> listResult = null;
		
		/**
		 * Start row and size are copied at creation because startRow may change before the task
		 * runs.
		 */
		public GetCarListTask(int _nStartRow, int _nPageSize)
		{
			nStartRow = _nStartRow;
			nPageSize = _nPageSize;
			nLoadSeq = m_nLoadSeq;
		}
		
		@Override
		protected String doInBackground(String... params)
		{		
			// Reads m_szPlanState when the task runs, while the row and size come from the
			// constructor copies.
			listResult = CarMgr.GetAllCarPlanList(nStartRow, nPageSize, m_szPlanState);
						
			if(listResult == null)
			{
				bError = true;
			}
			else 
			{
				bError = false;
			}		
					
			return "0";
        }
		
		protected void onPostExecute(String result)
		{	
			// A newer fetch has started since this task was created, so this page belongs to an
			// older request.
			if(nLoadSeq != m_nLoadSeq)
			{
				return;
			}
			// On failure startRow is left unchanged, so the next bottom scroll asks for the same
			// page again.
			if(bError)
			{
				Toast toast = Toast.makeText(CarAllListActivity.this, "获取计划失败", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				
				m_viewMore.setVisibility(View.INVISIBLE);
				// Advances from the captured row; a page loaded from row 11 with size 10 sets the
				// next request to row 21.
				startRow = nStartRow + nPageSize;
				m_listResult = listResult;
				m_adapter.setList();
				m_adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
    }
	
	private class MyCarListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return m_listData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return m_listData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Appends the last fetched page; callers notify the list afterwards.
		 */
		public void setList()
		{
			for(ImsCar newItem:m_listResult)
			{
				m_listData.add(newItem);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{			
			ViewHolder holder = null;					
			ImsCar carItem = m_listData.get(position);
					
			if(convertView == null)
			{	
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CarAllListActivity.this).inflate(R.layout.car_list_item,null);					
				holder.m_textCarNumber = (TextView)convertView.findViewById(R.id.text_carnumber);
				holder.m_textCarStartTime = (TextView)convertView.findViewById(R.id.text_carstarttime);
				holder.m_textCarStatus = (TextView)convertView.findViewById(R.id.text_carstatus);
				holder.m_textCarStartPlace = (TextView)convertView.findViewById(R.id.text_carstartplace);
				holder.m_textCarEndPlace = (TextView)convertView.findViewById(R.id.text_carendplace);
				holder.m_textCarDriver = (TextView)convertView.findViewById(R.id.text_cardriver);
				holder.m_textCarPersons = (TextView)convertView.findViewById(R.id.text_carpersons);
				holder.m_carImage = (ImageView)convertView.findViewById(R.id.car_image);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Each driver info entry is split on '/'. Field 3 is matched against this car's
			// trimmed number, field 2 names the picture, and the first match ends the loop.
			for(String strDriverInfo:CarMgr.m_driverInfoList)
			{
				String[] arrayInfo = strDriverInfo.trim().split("/");
				
				if(arrayInfo[3].equals(carItem.m_szCarNumber.trim()))
				{
					// Builds a drawable name by trimming, turning '-' into '_', deleting digit
					// runs and lowercasing, so "AB-12C" becomes "ab_c". getIdentifier returns 0
					// when package cn.zh has no such drawable, and car_bank is used instead.
					String strCarImage = arrayInfo[2].trim().replace("-", "_").replaceAll("\\d+", "").toLowerCase();
					int nCarImage = CarAllListActivity.this.getResources().getIdentifier(strCarImage, "drawable", "cn.zh");
					
					if(nCarImage != 0)
					{
						holder.m_carImage.setImageResource(nCarImage);
					}
					else
					{
						holder.m_carImage.setImageDrawable(CarAllListActivity.this.getResources().getDrawable(R.drawable.car_bank));
					}
					
					break;
				}
			}
			
			holder.m_textCarNumber.setText(carItem.m_szCarType);
			holder.m_textCarStatus.setText(m_szPlanState);
			
			// Cuts the start time at its last colon, so "08:30:15" shows as "08:30"; a null value
			// or one without a colon is shown unchanged.
			if((carItem.m_szPlanStartDate != null) && (carItem.m_szPlanStartDate.contains(":")))
			{
				String strDate = carItem.m_szPlanStartDate.substring(0, carItem.m_szPlanStartDate.lastIndexOf(":"));
				holder.m_textCarStartTime.setText(strDate);
			}
			else
			{
				holder.m_textCarStartTime.setText(carItem.m_szPlanStartDate);
			}	
			holder.m_textCarStartPlace.setText(carItem.m_szPlanStartPlace);
			holder.m_textCarEndPlace.setText(carItem.m_szPlanEndPlace);
			holder.m_textCarDriver.setText(carItem.m_szPlanDriver.trim());
			// Shows plan persons over car capacity, for example 3/5.
			holder.m_textCarPersons.setText(carItem.m_ulPlanPersons + "/" + carItem.m_ulCarPersons);		
					
			return convertView;
		}
		
		/**
		 * Caches a row's child views in its tag, so findViewById runs only when the row is first
		 * inflated.
		 */
		private class ViewHolder
		{
			public TextView m_textCarNumber;
			public TextView m_textCarStartTime;
			public TextView m_textCarStatus;
			public TextView m_textCarStartPlace;
			public TextView m_textCarEndPlace;
			public TextView m_textCarDriver;
			public TextView m_textCarPersons;
			public ImageView m_carImage;
		}
	}
	
	/**
	 * Back finishes with the slide-out animation and returns true to consume the key; every other
	 * key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
		boolean b = false;
		
        if (keyCode == KeyEvent.KEYCODE_BACK)  
        {  
        	finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			
			b = true;
        }  
        else
        {
        	b = super.onKeyDown(keyCode, event);
        }
        
        return b;
    }  
}
