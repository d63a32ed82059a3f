/*
 * Lists the user's plans and opens a detail screen for the one tapped. Each onResume clears the
 * list and starts GetPlanListTask, which calls PlanMgr.GetPlanList off the UI thread and swaps the
 * result into m_listData in onPostExecute. The "all" button instead loads PlanMgr.GetAllPlanList
 * directly on the UI thread and sets flag. The adapter, the item click handler and both loaders
 * share the m_listData field, and the adapter reads it at call time, so replacing the reference
 * and calling notifyDataSetChanged is enough to redraw.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;
import cn.zh.data.ImsSimplePlan;

import java.util.ArrayList;
import java.util.List;

public class MyPlanActivity extends BaseActivity
{
	private Button m_btnBack;
	private Button m_btnAll;
	
	private ListView m_listView;
	private MyPlanAdapter m_adapter;
    private List<ImsSimplePlan> m_listData;
    /**
     * False after every GetPlanList refresh and true after the "all" button; it is forwarded as
     * the "flag" extra, and MyPlanViewActivity hides its save button when it is true.
     */
    private boolean flag;
    
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_plan);
        
        m_btnBack=(Button) findViewById(R.id.button_back);
        m_btnAll=(Button) findViewById(R.id.button_all);
        
        m_listView=(ListView) findViewById(R.id.list_plan);
		m_btnBack.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		m_btnAll.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Runs on the UI thread and replaces the list reference rather than filling it.
				// The toast shows only when at least one plan came back, so an empty result gives
				// no message.
				m_listData=PlanMgr.GetAllPlanList(MyPlanActivity.this);
				m_adapter.notifyDataSetChanged();
				flag=true;
				if(m_listData.size()>0)
				{
					Toast toast = Toast.makeText(MyPlanActivity.this, "获取全部计划成功",Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		// Must exist before the adapter is attached, because getCount reads m_listData.size() as
		// soon as the ListView asks for rows, and before onResume calls GetPlanList, which clears
		// it.
		m_listData = new ArrayList<ImsSimplePlan>();
        m_adapter = new MyPlanAdapter();
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3)
			{
				// The position indexes m_listData directly because the adapter maps row positions
				// one to one onto that list. The extra keys below must match the keys
				// MyPlanViewActivity reads.
				ImsSimplePlan plan = m_listData.get(arg2);
				Intent intent=new Intent(MyPlanActivity.this,MyPlanViewActivity.class);
				intent.putExtra("PWDID", plan.m_szPWDID);
				intent.putExtra("Title", plan.m_szTitle);
				intent.putExtra("Status", plan.m_szStatus);
				intent.putExtra("Content", plan.m_szContent);
				intent.putExtra("StartDate", plan.m_szStartDate);
				intent.putExtra("EndDate", plan.m_szEndDate);
				intent.putExtra("Plan_Load", plan.m_szPlanLoad);
				intent.putExtra("Real_Load", plan.m_szRealLoad);
				// Sends the value of flag at tap time, so it tells whether the tapped row came
				// from the "all" list.
				intent.putExtra("flag", flag);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
		// Reloads every time the screen returns to the front, for example after coming back from
		// the detail or add-log screens.
		GetPlanList();
	}
    
    /**
     * Empties the visible list and resets flag before loading, so stale rows do not show while the
     * task runs. Each call starts a new task.
     */
    public void GetPlanList()
	{
		flag=false;
		m_listData.clear();
        m_adapter.notifyDataSetChanged();
		new GetPlanListTask().execute();
	}
	
	@Override
	public void onBackPressed ()
	{
		finish();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
	
	/**
	 * bError and m_result are written in doInBackground and read in onPostExecute; AsyncTask runs
	 * the second after the first finishes, on the UI thread.
	 */
	private class GetPlanListTask extends AsyncTask<String, String, String>
	{
		protected boolean bError = false;
		private List<ImsSimplePlan> m_result;

		@Override
		protected String doInBackground (String... params)
		{
			List<ImsSimplePlan> result = PlanMgr.GetPlanList(MyPlanActivity.this);
			if (result == null)
				bError = true;
			else
			{
				bError = false;
				// onPostExecute swaps this into m_listData on the UI thread and calls
				// notifyDataSetChanged.
				m_result = result;
			}
			// The returned string is passed to onPostExecute but not used there.
			return "0";
		}

		@Override
		protected void onPostExecute (String result)
		{
			// On failure m_listData stays the list cleared in GetPlanList, so the screen shows no
			// rows along with the toast.
			if (bError)
			{
				Toast toast = Toast.makeText(MyPlanActivity.this, "获取计划失败",Toast.LENGTH_SHORT);
				toast.show();
			}
			else
				m_listData = m_result;
			m_adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
    
	/**
	 * getCount, getItem and getView all read the outer m_listData field on each call, never a
	 * copy.
	 */
	private class MyPlanAdapter extends BaseAdapter
	{
		@Override
		public int getCount ()
		{
			return m_listData.size();
		}

		@Override
		public Object getItem (int arg0)
		{
			return m_listData.get(arg0);
		}

		@Override
		public long getItemId (int arg0)
		{
			// The row position doubles as the item id.
			return arg0;
		}

		@Override
		public View getView (int arg0, View arg1, ViewGroup arg2)
		{
			ViewHolder holder;
			// A new row view is inflated and its TextViews looked up only once; recycled rows
			// reuse the ViewHolder stored in the tag.
			if (arg1 == null)
			{
				holder = new ViewHolder();
				arg1 = LayoutInflater.from(MyPlanActivity.this).inflate(R.layout.list_item_plan,null);
				holder.m_textTitle = (TextView) arg1.findViewById(R.id.text_name);
				
				holder.m_textInfo = (TextView) arg1.findViewById(R.id.text_type);
				holder.m_textTime = (TextView) arg1.findViewById(R.id.text_time);
				holder.m_textContent = (TextView) arg1.findViewById(R.id.text_content);
				holder.m_textStatus = (TextView) arg1.findViewById(R.id.text_status);
				arg1.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) arg1.getTag();
			}

			ImsSimplePlan planItem = m_listData.get(arg0);
			holder.m_textTitle.setText(planItem.m_szTitle);
			
			holder.m_textInfo.setText(String.format("计划时间：%s至%s", planItem.m_szStartDate, planItem.m_szEndDate));
			// For example, a plan load of "8" and a real load of "3" give "预估8时  已投入3时".
			holder.m_textTime.setText(String.format("预估%s时  已投入%s时", planItem.m_szPlanLoad, planItem.m_szRealLoad));
			holder.m_textContent.setText(planItem.m_szContent);
			holder.m_textStatus.setText(String.format("计划状态：%s", planItem.m_szStatus));
			return arg1;
		}
		
		private class ViewHolder
		{
			public TextView m_textTitle;
			public TextView m_textInfo;
			public TextView m_textTime;
			public TextView m_textContent;
			public TextView m_textStatus;
		}
	}
}
