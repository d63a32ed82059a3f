/*
 * Lists the user's next plans, reloaded through a background task on every onResume, so returning
 * from the add or edit screens refreshes the list. Each row shows title, dates, hours and status.
 * A tap opens the read-only view for submitted plans and the edit screen for all others. Submit
 * and delete call PlanMgr directly and reload the list once the user confirms the result dialog.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;
import cn.zh.data.ImsSimplePlan;

import java.util.ArrayList;
import java.util.List;

public class NextPlanListActivity extends BaseActivity {
	private Button m_btnBack, m_btnAll;
	private ListView m_listView;
	/**
	 * Cleared in place by GetPlanList, but replaced by the task's result list on success; the
	 * adapter reads this field on every call, so it follows the replacement.
	 */
	private List<ImsSimplePlan> m_listData;
	private MyPlanAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_plan);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnAll = (Button) findViewById(R.id.button_all);
		m_listView = (ListView) findViewById(R.id.list_plan);

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		// The shared layout's top-right button is relabelled to open PlanAddActivity in add mode.
		m_btnAll.setText("添加");
		m_btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(NextPlanListActivity.this,
						PlanAddActivity.class);
				intent.putExtra("FLAG", "AddPlan");
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_listData = new ArrayList<ImsSimplePlan>();
		m_adapter = new MyPlanAdapter();
		m_listView.setAdapter(m_adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		GetPlanList();
	}

	public void GetPlanList() {
		// Emptying first means the old rows vanish while loading and the list stays empty if the
		// load fails.
		m_listData.clear();
		m_adapter.notifyDataSetChanged();

		new GetPlanListTask().execute();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private class GetPlanListTask extends AsyncTask<String, String, String> {
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread; a null list
		 * from PlanMgr counts as an error.
		 */
		protected boolean bError = false;
		private List<ImsSimplePlan> m_result;

		@Override
		protected String doInBackground(String... params) {
			List<ImsSimplePlan> result = PlanMgr
					.GetNextPlanList(NextPlanListActivity.this);
			if (result == null) {
				bError = true;
			} else {
				bError = false;
				m_result = result;
			}
			// The return value is a constant; bError and m_result carry the real outcome.
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			if (bError) {
				// On failure the add button stays disabled from then on in this activity, and the
				// list keeps what it held before; after a submit or delete reload that is the
				// stale list, as it was not cleared.
				m_btnAll.setEnabled(false);
				Toast toast = Toast.makeText(NextPlanListActivity.this,
						"获取计划失败", Toast.LENGTH_SHORT);
				toast.show();
			}
			if (!bError) {
				m_listData = m_result;
			}
			m_adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	private class MyPlanAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_listData.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their ViewHolder, so the findViewById lookups run only for newly
			// inflated rows.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(NextPlanListActivity.this)
						.inflate(R.layout.list_item_next_plan, null);
				holder.m_layoutItem = (LinearLayout) convertView
						.findViewById(R.id.layout_item);
				holder.m_textTitle = (TextView) convertView
						.findViewById(R.id.text_name);
				holder.m_textInfo = (TextView) convertView
						.findViewById(R.id.text_type);
				holder.m_textTime = (TextView) convertView
						.findViewById(R.id.text_time);
				holder.m_textContent = (TextView) convertView
						.findViewById(R.id.text_content);
				holder.m_textStatus = (TextView) convertView
						.findViewById(R.id.text_status);
				holder.m_buttonPlan = (RelativeLayout) convertView
						.findViewById(R.id.button_plan);
				holder.m_buttonSubmit = (Button) convertView
						.findViewById(R.id.button_submit);
				holder.m_buttonDelete = (Button) convertView
						.findViewById(R.id.button_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Final so the click listeners created for this row keep this row's plan.
			final ImsSimplePlan planItem = m_listData.get(position);

			holder.m_textTitle.setText(planItem.m_szTitle);
			holder.m_textInfo.setText(String.format("计划时间：%s至%s",
					planItem.m_szStartDate, planItem.m_szEndDate));
			holder.m_textTime.setText(String.format("预估%s时  已投入%s时",
					planItem.m_szPlanLoad, planItem.m_szRealLoad));
			holder.m_textContent.setText(planItem.m_szContent);
			holder.m_textStatus.setText(String.format("计划状态：%s",
					planItem.m_szStatus));

			// Any other status, or null, leaves the panel as the recycled view last had it; for
			// example a "未提交" row reused for such a plan still shows its buttons.
			if (planItem.m_szStatus != null
					&& planItem.m_szStatus.trim().equals("未提交")) {
				holder.m_buttonPlan.setVisibility(View.VISIBLE);
			} else if (planItem.m_szStatus != null
					&& planItem.m_szStatus.trim().equals("已提交")) {
				holder.m_buttonPlan.setVisibility(View.GONE);
			}

			holder.m_layoutItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Exact match with no trim and no null check, unlike the test above; any other
					// value goes to the edit screen in "UpdatePlan" mode.
					if (planItem.m_szStatus.equals("已提交")) {
						Intent intent = new Intent(NextPlanListActivity.this,
								MyPlanViewActivity.class);
						intent.putExtra("PWDID", planItem.m_szPWDID);
						intent.putExtra("Title", planItem.m_szTitle);
						intent.putExtra("Status", planItem.m_szStatus);
						intent.putExtra("Content", planItem.m_szContent);
						intent.putExtra("StartDate", planItem.m_szStartDate);
						intent.putExtra("EndDate", planItem.m_szEndDate);
						intent.putExtra("Plan_Load", planItem.m_szPlanLoad);
						intent.putExtra("Real_Load", planItem.m_szRealLoad);
						intent.putExtra("remark", planItem.m_szRemark);
						intent.putExtra("flag", true);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					} else {
						Intent intent = new Intent(NextPlanListActivity.this,
								PlanAddActivity.class);
						intent.putExtra("PWDID", planItem.m_szPWDID);
						intent.putExtra("Plan_Title", planItem.m_szTitle);
						intent.putExtra("Plan_Content", planItem.m_szContent);
						intent.putExtra("Plan_Load", planItem.m_szPlanLoad);
						intent.putExtra("Plan_Status", planItem.m_szStatus);
						intent.putExtra("Real_Load", planItem.m_szRealLoad);
						intent.putExtra("Total_Load", planItem.m_szPlanLoad);
						intent.putExtra("Plan_StartDate",
								planItem.m_szStartDate);
						intent.putExtra("Plan_EndDate", planItem.m_szEndDate);
						intent.putExtra("Remark", planItem.m_szRemark);
						intent.putExtra("Plan_Name", planItem.m_szPlanName);
						intent.putExtra("FLAG", "UpdatePlan");
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}

				}
			});

			holder.m_buttonSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Runs PlanMgr.SubNextPlan synchronously in the click handler; the list is
					// reloaded only after the success dialog is confirmed.
					if (PlanMgr.SubNextPlan(planItem.m_szPWDID,
							NextPlanListActivity.this)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								NextPlanListActivity.this);
						builder.setMessage("计划已提交");
						builder.setTitle("提示");
						builder.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
										// Reloads without clearing, so the old rows stay visible
										// until the new list arrives.
										new GetPlanListTask().execute();
									}
								});
						builder.setCancelable(false);
						builder.create().show();
					} else {
						Toast toast = Toast.makeText(
								NextPlanListActivity.this, "计划提交时发生错误",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			});

			holder.m_buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder tipbuilder = new AlertDialog.Builder(
							NextPlanListActivity.this);
					tipbuilder.setMessage("确认要删除吗？");
					tipbuilder.setTitle("提示");
					tipbuilder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Deletion happens only after this first confirmation; the
									// second dialog reports the result and triggers the reload.
									if (PlanMgr.DelSelectPlan(
											planItem.m_szPWDID,
											NextPlanListActivity.this)) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												NextPlanListActivity.this);
										builder.setMessage("计划已删除");
										builder.setTitle("提示");
										builder.setPositiveButton(
												"确认",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface,
															int i) {
														dialogInterface
																.dismiss();
														new GetPlanListTask()
																.execute();
													}
												});
										builder.setCancelable(false);
										builder.create().show();
									} else {
										Toast toast = Toast
												.makeText(
														NextPlanListActivity.this,
														"计划删除时发生错误",
														Toast.LENGTH_SHORT);
										toast.show();
									}
								}
							});
					// A null listener lets the negative button simply close the dialog.
					tipbuilder.setNegativeButton("取消", null);
					tipbuilder.setCancelable(false);
					tipbuilder.create().show();
				}
			});

			return convertView;
		}

		/**
		 * Caches the row's views and action controls; m_buttonPlan is the panel whose visibility
		 * depends on status.
		 */
		private class ViewHolder {
			public LinearLayout m_layoutItem;
			public TextView m_textTitle, m_textInfo, m_textTime, m_textContent,
					m_textStatus;
			public RelativeLayout m_buttonPlan;
			public Button m_buttonDelete, m_buttonSubmit;
		}
	}
}
