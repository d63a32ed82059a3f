/*
 * Form for writing a daily work log against one of the user's plans. GetPlanListTask loads the
 * plans off the UI thread and fills the spinner behind a prompt entry at position 0, so spinner
 * position p maps to m_listData index p-1. Save validates the fields, shows a progress dialog and
 * calls PlanMgr.AddNormalLog on a new thread. The result comes back through handler as what=1,
 * which closes the dialog and then either confirms and finishes or shows an error toast. An
 * optional "PWDID" extra preselects the matching plan once the list arrives.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.PlanMgr;
import cn.zh.data.ImsSimplePlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddLogActivity extends BaseActivity {

	/**
	 * Created while the activity is built on the main thread, so its messages, and the dialog and
	 * toast work they trigger, run on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				// The "b" key is the save result put into the bundle by the worker thread.
				boolean b = msg.getData().getBoolean("b");

				if (m_progressDialog != null) {
					m_progressDialog.dismiss();
					m_progressDialog = null;
				}

				if (b) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							AddLogActivity.this);
					builder.setMessage("日志已保存");
					builder.setTitle("提示");

					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									AddLogActivity.this.finish();
									AddLogActivity.this.overridePendingTransition(
											R.anim.in_from_right,
											R.anim.out_to_left);
								}
							});
					// The dialog cannot be cancelled, so the only way out is the confirm button,
					// which also finishes the activity.
					builder.setCancelable(false);
					builder.create().show();

				} else {

					Toast toast = Toast.makeText(AddLogActivity.this, "日志保存时发生错误",
							Toast.LENGTH_SHORT);
					toast.show();
				}

				break;

			default:
				break;
			}
		}
	};

	private Button m_btnBack;
	private Spinner m_spinnerPlan;
	private TextView m_textContent;
	private TextView m_textPlanLoad;
	private TextView m_textRealLoad;
	private TextView m_textPlanWord;
	private EditText m_editTodayLoad;
	private EditText m_editSummary;
	private RadioGroup m_radioGroup;
	private Button m_btnSave;

	private ArrayAdapter<String> m_adapter;
	/**
	 * Index i here corresponds to spinner position i+1, because position 0 holds the prompt text.
	 */
	private List<ImsSimplePlan> m_listData;

	/**
	 * Plan id passed by the caller; null when none was given, in which case the spinner stays on
	 * the prompt.
	 */
	private String m_szPWDID;
	/**
	 * Doubles as the in-flight flag: it is non-null only while a save is running.
	 */
	private ProgressDialog m_progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_log);

		m_szPWDID = this.getIntent().getStringExtra("PWDID");

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_spinnerPlan = (Spinner) findViewById(R.id.spinner_plan);
		m_textContent = (TextView) findViewById(R.id.text_content);
		m_textPlanLoad = (TextView) findViewById(R.id.text_planload);
		m_textRealLoad = (TextView) findViewById(R.id.text_realload);
		m_textPlanWord = (TextView) findViewById(R.id.text_word);
		m_editTodayLoad = (EditText) findViewById(R.id.edit_todayload);
		m_editSummary = (EditText) findViewById(R.id.edit_summary);
		m_radioGroup = (RadioGroup) findViewById(R.id.radio_status);
		m_btnSave = (Button) findViewById(R.id.btn_save);

		m_btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AddLogActivity.this.finish();
				AddLogActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Position 0 is the prompt entry, not a plan.
				if (m_spinnerPlan.getSelectedItemPosition() == 0) {
					Toast toast = Toast.makeText(AddLogActivity.this, "请选择计划",
							Toast.LENGTH_SHORT);
					toast.show();

					return;
				}

				// -1 means no status button is checked.
				if (m_radioGroup.getCheckedRadioButtonId() == -1) {
					Toast toast = Toast.makeText(AddLogActivity.this, "请选择计划状态",
							Toast.LENGTH_SHORT);
					toast.show();

					return;
				}

				if (m_editTodayLoad.getText().length() == 0) {
					Toast toast = Toast.makeText(AddLogActivity.this,
							"请输入当日投入时间", Toast.LENGTH_SHORT);
					toast.show();

					return;
				}

				if (m_editSummary.getText().length() == 0) {
					Toast toast = Toast.makeText(AddLogActivity.this, "请输入工作描述",
							Toast.LENGTH_SHORT);
					toast.show();

					return;
				}

				// Matches the 200-character limit shown by the counter below.
				if (m_editSummary.getText().length() > 200) {
					Toast toast = Toast.makeText(AddLogActivity.this,
							"工作描述限制200字以内", Toast.LENGTH_SHORT);
					toast.show();

					return;
				}

				// A non-null dialog means a save is already running, so extra taps are ignored
				// until the handler clears it.
				if (m_progressDialog == null) {

					m_progressDialog = new ProgressDialog(AddLogActivity.this);
					m_progressDialog.setMessage("正在提交日志，请等待...");
					m_progressDialog.setCancelable(false);
					m_progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					m_progressDialog.show();

					new Thread(new Runnable() {

						@Override
						public void run() {

							// Subtracts the prompt slot: spinner position 3 reads m_listData index
							// 2.
							String szPWDID = m_listData.get(
									m_spinnerPlan.getSelectedItemPosition() - 1).m_szPWDID;

							int nRadioID = m_radioGroup
									.getCheckedRadioButtonId();
							
						    // The status is sent as the checked button's visible label, so
						    // relabelling a button changes the saved value.
						    RadioButton rb = (RadioButton)findViewById(nRadioID); 
						    String szStatus = rb.getText().toString();

							boolean bResult = PlanMgr.AddNormalLog(
									m_editSummary.getText().toString(),
									m_editTodayLoad.getText().toString(),
									szPWDID, szStatus, AddLogActivity.this);

							Message message = Message.obtain();
							Bundle b = new Bundle();
							b.putBoolean("b", bResult);
							message.setData(b);
							message.what = 1;
							handler.sendMessage(message);
						}

					}).start();
				}
			}
		});

		m_editSummary.addTextChangedListener(new TextWatcher() {
			/**
			 * 记录光标的位置
			 */
			private int editStart;

			@Override
			public void afterTextChanged(Editable s) {

				// Saves the cursor so it can be restored after the counter update.
				editStart = m_editSummary.getSelectionStart();

				// 先去掉监听器
				m_editSummary.removeTextChangedListener(this);

				if (s.toString().length() >= 200) {
					Toast.makeText(AddLogActivity.this, "计划内容已达到最大字数200",
							Toast.LENGTH_SHORT).show();
				}

				// Shows characters left: 150 typed gives "50个字", and 205 would give "-5个字".
				m_textPlanWord.setText(String.format("%s%s",
						200 - s.toString().length(), "个字"));

				m_editSummary.setSelection(editStart);

				// 恢复监听器
				m_editSummary.addTextChangedListener(this);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		// The phone input class brings up a numeric keypad for the hours field.
		m_editTodayLoad.setInputType(InputType.TYPE_CLASS_PHONE);

		m_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		m_listData = new ArrayList<ImsSimplePlan>();
		m_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Shown until GetPlanListTask replaces it; m_listData is still empty, so selecting it
		// changes nothing.
		m_adapter.add("正在加载计划...");
		m_spinnerPlan.setAdapter(m_adapter);

		m_spinnerPlan.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// While no plans are loaded (loading or failed), selection changes leave the
				// detail fields alone.
				if (m_listData.size() > 0) {
					if (position == 0) {
						m_textContent.setText("");
						m_textPlanLoad.setText("");
						m_textRealLoad.setText("");
					} else {
						ImsSimplePlan imsSimplePlan = m_listData
								.get(position - 1);
						m_textContent.setText(imsSimplePlan.m_szContent);
						m_textPlanLoad.setText(imsSimplePlan.m_szPlanLoad);
						m_textRealLoad.setText(imsSimplePlan.m_szRealLoad);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		new GetPlanListTask().execute();
	}

	@Override
	public void onBackPressed() {

		AddLogActivity.this.finish();
		AddLogActivity.this.overridePendingTransition(R.anim.in_from_left,
				R.anim.out_to_right);
	}

	private class GetPlanListTask extends AsyncTask<String, String, String> {

		protected boolean bError = false;

		@Override
		protected String doInBackground(String... params) {

			List<ImsSimplePlan> listPlan = PlanMgr
					.GetPlanList(AddLogActivity.this);

			// A null list means the load failed; m_listData keeps its earlier, empty list, so only
			// the prompt is shown.
			if (listPlan == null) {
				bError = true;
			} else {

				bError = false;
				// Assigned on the background thread and read in onPostExecute after the task
				// finishes.
				m_listData = listPlan;

			}

			return "0";
		}

		@Override
		protected void onPostExecute(final String szResult) {

			if (bError) {
				Toast toast = Toast.makeText(AddLogActivity.this, "获取计划失败",
						Toast.LENGTH_SHORT);
				toast.show();
			}

			// Rebuilds the adapter as the prompt followed by each plan title in list order,
			// keeping the position-minus-one mapping.
			m_adapter.clear();
			m_adapter.add("请选择计划");

			Iterator<ImsSimplePlan> iter = m_listData.iterator();

			while (iter.hasNext()) {

				ImsSimplePlan imsSimplePlan = iter.next();
				m_adapter.add(imsSimplePlan.m_szTitle);
			}

			m_adapter.notifyDataSetChanged();

			if (m_szPWDID != null) {
				// Each match sets position i+1, so if several plans share the id, the last one
				// wins; the selection then fills the details through onItemSelected.
				for (int i = 0; i < m_listData.size(); i++) {
					ImsSimplePlan imsSimplePlan = m_listData.get(i);
					
					if (m_szPWDID.equals(imsSimplePlan.m_szPWDID)) {
						m_spinnerPlan.setSelection(i + 1);
					}
				}
			}

			super.onPostExecute(szResult);
		}
	}
}
