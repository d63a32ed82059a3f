/*
 * Screen that lists the user's work-log entries. Each onResume clears the list and starts
 * GetLogListTask, which fetches entries through PlanMgr.GetLogList off the UI thread and hands
 * them to the adapter in onPostExecute. The adapter draws each ImsSimpleLog row. Tapping a row
 * opens one of two detail screens, depending on whether the entry is out-of-plan. Rows not yet
 * submitted also show submit and delete buttons; these call PlanMgr and, on success, reload the
 * whole list. m_listData is assigned only in onCreate and onPostExecute, both on the UI thread.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;
import cn.zh.data.ImsSimpleLog;

import java.util.ArrayList;
import java.util.List;

public class MyLogActivity extends BaseActivity 
{
	private Button m_btnBack;
	private ListView m_listView;
	private MyLogAdapter m_adapter;
	/**
	 * Backing list for MyLogAdapter; the adapter methods and row click handlers all index into it,
	 * so each clear or replacement must be followed by notifyDataSetChanged.
	 */
	private List<ImsSimpleLog> m_listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_log);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_listView = (ListView) findViewById(R.id.list_plan);
		
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyLogActivity.this.finish();
				MyLogActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);				
			}
		});
		
		m_listData = new ArrayList<ImsSimpleLog>();
		m_adapter = new MyLogAdapter();
		m_listView.setAdapter(m_adapter);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloading on every resume means that coming back from MyLogViewActivity after a save
		// shows the updated entry.
		GetLogList();
	}
	
	@Override
	public void onBackPressed() 
	{
		MyLogActivity.this.finish();
		MyLogActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	public void GetLogList()
	{
		// Clearing and notifying before the task starts empties the list view at once, so rows
		// from the previous load can't be tapped while the reload runs.
		m_listData.clear();
		m_adapter.notifyDataSetChanged();
		
		GetLogListTask myTask = new GetLogListTask();
        // doInBackground ignores its arguments, so an empty array is enough.
        myTask.execute(new String[0]);
	}
	
	private class GetLogListTask extends AsyncTask<String, String, String>
    { 
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * thread's writes visible to onPostExecute.
		 */
		protected boolean bError = false;
		private List<ImsSimpleLog> m_result;
		
		@Override
    	protected String doInBackground(String... strs) 
    	{     		
    		List<ImsSimpleLog> aList = PlanMgr.GetLogList(MyLogActivity.this);
    		
    		if (aList == null)
    		{
    			bError = true;
    		}
    		else
    		{
    			bError = false;
    			
    			// The adapter reads m_listData directly, so onPostExecute swaps the reference on the
    			// UI thread and then notifies it.
    			m_result = aList;
    		}
    		
    		return "0"; 
    	} 
    	
		@Override
    	protected void onPostExecute(String szResult) 
    	{
    		// On failure m_listData keeps the empty state left by GetLogList, and
    		// notifyDataSetChanged still runs so the view matches it.
    		if (bError)
    		{
    			Toast toast = Toast.makeText(MyLogActivity.this, "获取日志失败", Toast.LENGTH_SHORT);
    			toast.show();
    		}
    		else
    			m_listData = m_result;
    		
    		m_adapter.notifyDataSetChanged();
    		
    		super.onPostExecute(szResult);
    	}  
    }
	
	private class MyLogAdapter extends BaseAdapter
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
			// Ids are just positions, so they refer to a different entry after each reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			// Listeners are attached once per inflated row and read the position from the clicked
			// view's tag, because a recycled row is later rebound to another position by the
			// setTag calls below.
			if (convertView == null)
			{
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(MyLogActivity.this).inflate(R.layout.list_item_log, null);
				
				holder.m_layoutItem = (RelativeLayout) convertView.findViewById(R.id.layout_item);
				holder.m_textTitle = (TextView) convertView.findViewById(R.id.text_name);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				holder.m_textRealload = (TextView) convertView.findViewById(R.id.text_realload);
				holder.m_textCotent = (TextView) convertView.findViewById(R.id.text_content);
				holder.m_btnSubmit = (Button) convertView.findViewById(R.id.button_submit);
				holder.m_btnDelete = (Button) convertView.findViewById(R.id.button_delete);
				
				holder.m_layoutItem.setOnClickListener(new View.OnClickListener()
		    	{
					@Override
					public void onClick(View v)
					{
						int nIndex = (Integer)v.getTag();
						ImsSimpleLog log = m_listData.get(nIndex);
						
						// Only entries whose stored title equals "计划外任务" open the out-of-plan
						// screen, which gets just load and summary. An empty title is shown as
						// that text in getView, yet it takes the else branch here.
						if (log.m_szPlanTitle.equals("计划外任务"))
						{
							Intent intentRun = new Intent(MyLogActivity.this, MyOutPlanLogViewActivity.class);
							
			    			intentRun.putExtra("Real_Load", log.m_szRealLoad);
			    			intentRun.putExtra("LogSummary", log.m_szLogSummary);
					        
					        MyLogActivity.this.startActivity(intentRun);
							MyLogActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left); 
						}
						else
						{
							Intent intentRun = new Intent(MyLogActivity.this, MyLogViewActivity.class);
							
							// These extra keys must match the ones MyLogViewActivity.onCreate
							// reads.
							intentRun.putExtra("LogID", log.m_szID);
			    			intentRun.putExtra("PWDID", log.m_szPWDID);
			    			intentRun.putExtra("Plan_Title", log.m_szPlanTitle);
			    			intentRun.putExtra("Plan_Content", log.m_szPlanContent);
			    			intentRun.putExtra("Plan_Load", log.m_szPlanLoad);
			    			intentRun.putExtra("Plan_Status", log.m_szPlanStatus);
			    			intentRun.putExtra("Real_Load", log.m_szRealLoad);
			    			intentRun.putExtra("Total_Load", log.m_szTotalLoad);
			    			intentRun.putExtra("SubType", log.m_szSubType);
			    			intentRun.putExtra("LogSummary", log.m_szLogSummary);
					        
					        MyLogActivity.this.startActivity(intentRun);
							MyLogActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left); 
						}
					}		    				
		    	});
		    	
		    	holder.m_btnSubmit.setOnClickListener(new View.OnClickListener()
		    	{
					@Override
					public void onClick(View v)
					{
						int nIndex = (Integer)v.getTag();
						
						ImsSimpleLog log = m_listData.get(nIndex);
						
						// SubEveryLog is called inside the click handler on the UI thread. On
						// success, the dialog can't be cancelled, so the list reloads only through
						// its confirm button.
						if (PlanMgr.SubEveryLog(log.m_szID, MyLogActivity.this))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(MyLogActivity.this);
							builder.setMessage("日志已提交");
							builder.setTitle("提示");
							builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									
									GetLogList();
								}
							});			
							builder.setCancelable(false);
							builder.create().show();
						}
						else
						{
							Toast toast = Toast.makeText(MyLogActivity.this, "日志提交时发生错误", Toast.LENGTH_SHORT);
							toast.show();
						}
					}		    				
		    	});
		    	
		    	holder.m_btnDelete.setOnClickListener(new View.OnClickListener()
		    	{
					@Override
					public void onClick(View v)
					{
						int nIndex = (Integer)v.getTag();					
						// Declared final so the confirm listener can capture it; the entry picked
						// at tap time is the one deleted, even if the list changes before the user
						// confirms.
						final ImsSimpleLog log = m_listData.get(nIndex);
						
						AlertDialog.Builder tipbuilder = new AlertDialog.Builder(MyLogActivity.this);
			    		
			    		tipbuilder.setMessage("确认要删除吗？");
			    		tipbuilder.setTitle("提示");
			    		tipbuilder.setPositiveButton("确认", new DialogInterface.OnClickListener()
			    		{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (PlanMgr.DelEveryLog(log.m_szID, MyLogActivity.this))
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(MyLogActivity.this);
									builder.setMessage("日志已删除");
									builder.setTitle("提示");
									builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											
											GetLogList();
										}
									});			
									builder.setCancelable(false);
									builder.create().show();
								}
								else
								{
									Toast toast = Toast.makeText(MyLogActivity.this, "日志删除时发生错误", Toast.LENGTH_SHORT);
									toast.show();
								}
							}
			    		});
			    		
						// A null listener makes the cancel button just close the dialog.
						tipbuilder.setNegativeButton("取消", null);
			    		tipbuilder.setCancelable(false);
			    		tipbuilder.create().show();
					}		    				
		    	});
				
				convertView.setTag(holder);
			}
			else 
			{  
                holder = (ViewHolder) convertView.getTag();  
            }
			
			holder.m_layoutItem.setTag(position);
			holder.m_btnSubmit.setTag(position);
			holder.m_btnDelete.setTag(position);
			
			ImsSimpleLog logItem = m_listData.get(position);
			// An empty plan title is displayed as "计划外任务".
			holder.m_textTitle.setText(logItem.m_szPlanTitle.equals("") ? "计划外任务" : logItem.m_szPlanTitle);
			holder.m_textTime.setText(String.format("创建时间:%s    %s", logItem.m_szCreatTime, logItem.m_szSubType));
			holder.m_textRealload.setText(String.format("投入时间:%s小时", logItem.m_szRealLoad));
			holder.m_textCotent.setText(String.format("工作描述:%s", logItem.m_szLogSummary));
			
			// Visibility is set on both branches because a recycled row keeps whatever state its
			// previous entry left; entries marked "已提交" show neither button.
			if (logItem.m_szSubType.equals("已提交"))
			{
				holder.m_btnSubmit.setVisibility(View.GONE);
				holder.m_btnDelete.setVisibility(View.GONE);
			}
			else
			{
				holder.m_btnSubmit.setVisibility(View.VISIBLE);
				holder.m_btnDelete.setVisibility(View.VISIBLE);
			}
			
			return convertView;			
		}
		
		private class ViewHolder
		{
			public RelativeLayout m_layoutItem;
			public TextView m_textTitle;
			public TextView m_textTime;
			public TextView m_textRealload;
			public TextView m_textCotent;
			public Button m_btnSubmit;
			public Button m_btnDelete;
		}		
	}
}
