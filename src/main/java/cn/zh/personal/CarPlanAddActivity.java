/*
 * Screen for creating or editing a car usage plan. onCreate reads the car id, title, driver, plan
 * id, capacity, start place and a FLAG mode from the launching intent. In "AddPlan" mode it fills
 * the start time with now; in "update" mode GetCarDetailTask loads the stored plan and fills the
 * form. The rider comes back from CarDepartActivity, the driver comes from a spinner built on
 * CarMgr.m_driverList, and the start time comes from a wheel dialog. Saving checks the form on the
 * UI thread, runs CarMgr.AddPlan or CarMgr.updatePlan on a worker thread, and posts the outcome to
 * handler.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CarMgr;
import cn.zh.data.ImsCar;
import cn.zh.timeutils.ScreenInfo;
import cn.zh.timeutils.WheelMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("deprecation")
public class CarPlanAddActivity extends BaseActivity
{
	private String m_szCarId;
	private String m_szTitle;
	/**
	 * Seat capacity from the "carPersons" extra, 0 when absent; the persons watcher rejects any
	 * typed count above it.
	 */
	private long m_ulCarPersons;
	private String m_szCarPlace;
	private String m_szCreateTime;
	private String m_szNickName;
	private String m_szUserName;
	private String m_szDriver;
	private String m_szPlanID;
	/**
	 * Persons count of the loaded plan, 0 until GetCarDetailTask succeeds; the watcher restores it
	 * when a typed count exceeds capacity.
	 */
	private long m_ulPersons;
	private ImsCar imsCar;
	private EditText m_editPlanName;
	private EditText m_editPlanDays;
	private EditText m_editPlanPersons;
	private EditText m_editPlanStartPlace;
	private EditText m_editPlanEndPlace;
	private EditText m_editPlanRemark;
	private EditText m_editPlanStartDate;
	private Button m_btnSave;
	private Button m_btnBack;
	private ImageView m_addImage;
	private ImageView m_minusImage;
	private Spinner m_spinnerPlan;
	private Button m_btnUseCar;
	private ArrayAdapter<String> m_adapter;
	/**
	 * Mode string from the intent, compared against "AddPlan" and "update". With any other value
	 * m_bError stays false, so the save button only shows the waiting toast.
	 */
	private String FLAG;
	/**
	 * Shared by getTime, where it is the earliest allowed pick, and by the save thread, which
	 * overwrites it with the compacted start time.
	 */
	private String m_szStartPlan = "";
	/**
	 * True means the form may be saved. It is set at once in AddPlan mode, and in update mode only
	 * after the stored plan has loaded.
	 */
	private boolean m_bError = false;
	/**
	 * Recreated on each getTime call and read back by that dialog's confirm button.
	 */
	private WheelMain wheelMain;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_carplan);

		m_editPlanName = (EditText) findViewById(R.id.text_planname);
		m_editPlanDays = (EditText) findViewById(R.id.text_plandays);
		m_editPlanPersons = (EditText) findViewById(R.id.text_planpsersons);
		m_editPlanStartPlace = (EditText) findViewById(R.id.text_planstartplace);
		m_editPlanEndPlace = (EditText) findViewById(R.id.text_planendplace);
		m_editPlanRemark = (EditText) findViewById(R.id.edit_remark);
		m_editPlanStartDate = (EditText) findViewById(R.id.text_planstart);
		m_btnSave = (Button) findViewById(R.id.btn_save);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_addImage = (ImageView) findViewById(R.id.add);
		m_minusImage = (ImageView) findViewById(R.id.minus);
		m_spinnerPlan = (Spinner) findViewById(R.id.spinner_plan);
		m_btnUseCar = (Button) this.findViewById(R.id.useCar);
		m_szNickName = "";
		m_szUserName = "";
		// Opens the rider picker with request code 0; the chosen names arrive in onActivityResult.
		m_btnUseCar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(CarPlanAddActivity.this,
						CarDepartActivity.class);
				CarPlanAddActivity.this.startActivityForResult(intent, 0);
				CarPlanAddActivity.this.overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_szTitle = getIntent().getStringExtra("title");
		m_szCarId = getIntent().getStringExtra("carId");
		m_szDriver = getIntent().getStringExtra("driver");
		FLAG = getIntent().getStringExtra("FLAG");
		m_szPlanID = getIntent().getStringExtra("planid");
		m_ulCarPersons = getIntent().getLongExtra("carPersons", 0);
		m_szCarPlace = getIntent().getStringExtra("carplace");

		m_editPlanPersons.setText(m_ulCarPersons + "");
		m_editPlanName.setText(m_szTitle);
		if (m_szCarPlace != null && !m_szCarPlace.equals(""))
		{
			m_editPlanStartPlace.setText(m_szCarPlace);
		}

		// The creation time is taken once, when the screen opens, and is stripped to digits only
		// at save time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		m_szCreateTime = sdf.format(new Date());

		if (FLAG.equals("AddPlan"))
		{
			m_editPlanStartDate.setText(sdf.format(new Date()));
			m_bError = true;
		} else if (FLAG.equals("update"))
		{
			new GetCarDetailTask().execute();
		}

		// Enforces the capacity limit as the user types. With capacity 5 and a loaded count of 3,
		// typing 7 shows a toast and resets the field to "3"; with no loaded count it clears the
		// field. The setText call re-enters this watcher, but the new value is empty or within
		// capacity, so it stops there.
		m_editPlanPersons.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				if (s != null && !s.toString().equals(""))
				{
					if (Long.parseLong(s.toString()) > m_ulCarPersons)
					{
						Toast toast = Toast.makeText(CarPlanAddActivity.this,
								"车的最大载客数" + m_ulCarPersons + "人",
								Toast.LENGTH_SHORT);
						toast.show();
						if (m_ulPersons == 0 || m_ulPersons > m_ulCarPersons)
						{
							m_editPlanPersons.setText("");
						} else
						{
							m_editPlanPersons
									.setText(m_ulPersons + "");
						}
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		// TYPE_NULL keeps the soft keyboard closed, so the start time can only be set through the
		// picker dialog.
		m_editPlanStartDate.setInputType(InputType.TYPE_NULL);
		m_editPlanStartDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getTime(m_editPlanStartDate);
			}
		});
		m_btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (!m_bError)
				{
					Toast.makeText(CarPlanAddActivity.this, "正在加载数据，请等待...",
							Toast.LENGTH_SHORT).show();
					return;
				} else
				{
					// Save is disabled before validation starts; every failing check, and a failed
					// save, enables it again.
					m_btnSave.setEnabled(false);
					
					AddAndUpdatePlan();
				}
			}
		});
		m_addImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// An empty field counts as 0, so the first tap yields "1".
				if (m_editPlanDays.getText().toString().equals(""))
				{
					m_editPlanDays.setText("1");
				} else
				{

					int m = Integer.parseInt(m_editPlanDays.getText()
							.toString()) + 1;
					m_editPlanDays.setText(m + "");
				}
			}
		});

		// Decrements the day count, never going below 0.
		m_minusImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (m_editPlanDays.getText().toString().equals(""))
				{
					m_editPlanDays.setText("0");
				} else
				{

					int m = Integer.parseInt(m_editPlanDays.getText()
							.toString()) - 1;
					if (m < 0)
					{
						m_editPlanDays.setText("0");
					} else
					{
						m_editPlanDays.setText(m + "");
					}
				}
			}
		});
		// The placeholder at adapter position 0 shifts every driver up by one, which is why
		// selection uses i + 1 and reading uses arg2 - 1.
		m_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		m_adapter.add("请选择司机");
		for (String str : CarMgr.m_driverList)
		{
			m_adapter.add(str);
		}
		m_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinnerPlan.setAdapter(m_adapter);
		// Preselects the driver passed in the intent, matching after trimming both sides.
		for (int i = 0; i < CarMgr.m_driverList.size(); i++)
		{
			if (CarMgr.m_driverList.get(i).trim().equals(m_szDriver.trim()))
			{
				m_spinnerPlan.setSelection(i + 1);
				break;
			}
		}
		m_spinnerPlan
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3)
					{
						// position 0 is the "choose a driver" placeholder
						if (arg2 != 0)
						{
							m_szDriver = CarMgr.m_driverList.get(arg2 - 1);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});
	}

	/**
	 * Only resultCode is checked; any non-OK result clears both rider names, and the button text
	 * falls back to the prompt.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (resultCode)
		{
		case RESULT_OK:
			m_szNickName = "";
			m_szUserName = "";
			try
			{
				// If data is null, the exception is swallowed and both names stay empty.
				m_szNickName = data.getStringExtra("nickName");
				m_szUserName = data.getStringExtra("userName");
			} catch (Exception e)
			{
			}
			break;
		default:
			m_szNickName = "";
			m_szUserName = "";
			break;

		}
		if (m_szNickName.equals(""))
		{
			m_btnUseCar.setText("请选择");
		} else
		{
			m_btnUseCar.setText(m_szNickName);
		}
		System.out.println(m_szUserName);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key code 4 is the Back key; it closes the screen with the reverse slide animation.
		if (keyCode == 4)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a wheel date-time dialog seeded from m_szStartPlan, which also becomes the lower bound
	 * for the pick. In update mode the seed is the stored plan's creation time with slashes turned
	 * into dashes; otherwise it is the current minute.
	 */
	@SuppressWarnings("deprecation")
	private void getTime(final TextView view)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview = inflater.inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		try
		{
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date;
			if (FLAG != null && FLAG.equals("update") && imsCar != null)
			{
				m_szStartPlan = imsCar.m_szPlanCreateTime.replace("/", "-");
				date = format1.parse(m_szStartPlan);
			} else
			{
				m_szStartPlan = format1.format(new Date());
				date = format1.parse(m_szStartPlan);
			}
			calendar.setTime(date);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			// Calendar.MONTH is zero-based, and it is passed to the wheel unchanged.
			wheelMain.initDateTimePicker(year, month, day, hour, minute);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		new AlertDialog.Builder(this)
				.setTitle("选择时间")
				.setView(timepickerview)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface arg0, int arg1)
							{
								// compareTime works in whole days, so a time earlier on the same
								// day as the bound is still accepted.
								if (compareTime(m_szStartPlan,
										wheelMain.getTime()))
								{
									// Appends seconds and strips the separators, so a picked
									// "yyyy-MM-dd HH:mm" becomes the fourteen-digit
									// "yyyyMMddHHmmss" key that CheckCarPlan receives.
									String szStart = (wheelMain.getTime() + ":00")
											.trim().replace("-", "")
											.replace(" ", "").replace(":", "");
									// Only new plans are checked for a clashing plan; in update
									// mode the picked time is accepted directly.
									if (FLAG != null && FLAG.equals("AddPlan"))
									{
										if (CarMgr.CheckCarPlan(m_szCarId,
												szStart))
										{
											view.setText(wheelMain.getTime()
													+ ":00");
										} else
										{
											Toast toast = Toast
													.makeText(
															CarPlanAddActivity.this,
															"当前时间内已添加计划，不能重复添加计划",
															Toast.LENGTH_SHORT);
											toast.show();
											m_btnSave.setEnabled(true);
										}
									} else
									{
										view.setText(wheelMain.getTime()
												+ ":00");
									}
								} else
								{
									m_btnSave.setEnabled(true);
									Toast.makeText(CarPlanAddActivity.this,
											"选择时间不能小于开始时间",
											Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
					}
				}).show();
	}

	// Turns "yyyy/M/d H:m:s" into "yyyyMMddHHmmss", zero-padding single digits
	private String dealTime(String str)
	{
		StringBuilder sb = new StringBuilder();
		// Expects a date part and a time part separated by a single space. The year is kept as
		// written; one-digit month, day, hour, minute and second are zero-padded, so the time
		// "9:5:0" becomes "090500".
		String[] s = str.split(" ");
		if (s[0].contains("/"))
		{
			String[] s1 = s[0].split("/");
			if (s1[1].length() == 1)
			{
				s1[1] = "0" + s1[1];
			}
			if (s1[2].length() == 1)
			{
				s1[2] = "0" + s1[2];
			}
			s[0] = s1[0] + s1[1] + s1[2];
		}
		// A part without the expected separator is appended unchanged.
		if (s[1].contains(":"))
		{
			String[] s1 = s[1].split(":");
			if (s1[0].length() == 1)
			{
				s1[0] = "0" + s1[0];
			}
			if (s1[1].length() == 1)
			{
				s1[1] = "0" + s1[1];
			}
			if (s1[2].length() == 1)
			{
				s1[2] = "0" + s1[2];
			}
			s[1] = s1[0] + s1[1] + s1[2];
		}
		sb.append(s[0]).append(s[1]);

		return sb.toString();
	}

	// True when str2 is not a whole day or more before str1
	private boolean compareTime(String str1, String str2)
	{
		boolean b = false;
		SimpleDateFormat smdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date d1;
		try
		{
			// A parse failure leaves b false, and getTime treats that as a pick that is too early.
			d1 = smdf.parse(str1);
			Date d2 = smdf.parse(str2);
			long diff = d2.getTime() - d1.getTime();
			// Integer division truncates toward zero. A pick 23 hours before the bound gives 0
			// days and passes; 25 hours before gives -1 and fails.
			long days = diff / (1000 * 60 * 60 * 24);
			System.out.println(days);

			if (days >= 0)
			{
				b = true;
			}
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Created without a Looper, so it binds to the thread that builds the activity, and its
	 * dialogs and toasts run there. It receives the save result from the worker in
	 * AddAndUpdatePlan.
	 */
	Handler handler = new Handler()
	{
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// The "b" flag says whether the save succeeded, and obj carries the text to show.
				boolean b = msg.getData().getBoolean("b");
				if (b)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CarPlanAddActivity.this);
					builder.setMessage(msg.obj.toString());
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
									// In update mode the caller receives result code 100 before
									// the screen closes.
									if (FLAG.equals("update"))
									{
										CarPlanAddActivity.this
												.setResult(100);
									}
									finish();
									overridePendingTransition(
											R.anim.in_from_right,
											R.anim.out_to_left);
								}
							});
					// The dialog cannot be dismissed, so confirming it is the only way out, and
					// that finishes the screen.
					builder.setCancelable(false);
					// Back may have closed this screen while the save ran.
					if (!isFinishing()) builder.create().show();
				} else
				{
					Toast toast = Toast.makeText(CarPlanAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT);
					toast.show();
					m_btnSave.setEnabled(true);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs the checks in a fixed order: driver, rider, days, persons, destination, start time. The
	 * first failure shows a toast, re-enables save and returns. It then saves on a worker thread.
	 */
	private void AddAndUpdatePlan()
	{
		if (m_spinnerPlan.getSelectedItemPosition() == 0)
		{
			Toast toast = Toast.makeText(CarPlanAddActivity.this, "请输入司机",
					Toast.LENGTH_SHORT);
			toast.show();
			m_btnSave.setEnabled(true);
			return;
		}
		if (m_szNickName.length() == 0 || m_szUserName.length() == 0)
		{
			Toast toast = Toast.makeText(CarPlanAddActivity.this, "请选择用车人",
					Toast.LENGTH_SHORT);
			toast.show();
			m_btnSave.setEnabled(true);
			return;
		}
		if (m_editPlanDays.getText().length() == 0
				|| Integer.parseInt(m_editPlanDays.getText().toString()) == 0)
		{
			Toast toast = Toast.makeText(CarPlanAddActivity.this, "计划天数必须大于0",
					Toast.LENGTH_SHORT);
			toast.show();
			m_btnSave.setEnabled(true);
			return;
		}
		if (m_editPlanPersons.getText().length() == 0
				|| Integer.parseInt(m_editPlanPersons.getText().toString()) == 0)
		{
			Toast toast = Toast.makeText(CarPlanAddActivity.this, "计划人数必须大于0",
					Toast.LENGTH_SHORT);
			toast.show();
			m_btnSave.setEnabled(true);
			return;
		}
		if (m_editPlanEndPlace.getText().length() == 0)
		{
			Toast toast = Toast.makeText(CarPlanAddActivity.this, "请输入目的地",
					Toast.LENGTH_SHORT);
			toast.show();
			m_btnSave.setEnabled(true);
			return;
		}
		if (m_editPlanStartDate.getText().length() == 0)
		{
			Toast toast = Toast.makeText(CarPlanAddActivity.this, "请输入开始时间",
					Toast.LENGTH_SHORT);
			toast.show();
			m_btnSave.setEnabled(true);
			return;
		}
		// An empty start place is filled with a fixed default place name instead of being
		// rejected.
		if (m_editPlanStartPlace.getText().length() == 0)
		{
			m_editPlanStartPlace.setText("济南");
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				boolean bRet = false;
				// Reads the text fields inside the worker thread; m_szStartPlan is overwritten
				// here with the value that gets saved.
				m_szStartPlan = m_editPlanStartDate.getText().toString();
				String szRemark = m_editPlanRemark.getText().toString();
				String szMessage = "";
				if (FLAG != null && FLAG.equals("AddPlan"))
				{
					// Turns "yyyy-MM-dd HH:mm:ss" into fourteen digits, the same key format that
					// getTime checks.
					m_szStartPlan = m_szStartPlan.trim().replace("-", "")
							.replace(" ", "").replace(":", "");
					// The clash check runs again here because in AddPlan mode the start time may
					// never have gone through the picker.
					if (CarMgr.CheckCarPlan(m_szCarId, m_szStartPlan))
					{
						bRet = CarMgr.AddPlan(m_szCarId, m_szNickName,
								m_szUserName, m_szStartPlan,
								m_editPlanDays.getText().toString(), m_szDriver,
								m_editPlanPersons.getText().toString(),
								m_editPlanStartPlace.getText().toString(),
								m_editPlanEndPlace.getText().toString(),
								m_szCreateTime.trim().replace("-", "")
										.replace(" ", "").replace(":", ""),
								szRemark);
						if (bRet)
						{
							szMessage = "计划已保存";
						} else
						{
							szMessage = "计划保存时发生错误";
						}
					} else
					{
						szMessage = "今日已制定用车计划，请参考已有计划填写行程";
					}

				} else if (FLAG != null && FLAG.equals("update"))
				{
					// A stored start date loaded in update mode may use slashes, so dealTime pads
					// and joins it; a dash-separated value only has its separators stripped.
					if (!m_szStartPlan.contains("-"))
					{
						m_szStartPlan = dealTime(m_szStartPlan);
					} else
					{
						m_szStartPlan = m_szStartPlan.trim().replace("-", "")
								.replace(" ", "").replace(":", "");
					}
					bRet = CarMgr.updatePlan(m_szCarId, m_szStartPlan,
							m_editPlanDays.getText().toString(), m_szDriver,
							m_editPlanPersons.getText().toString(),
							m_editPlanStartPlace.getText().toString(),
							m_editPlanEndPlace.getText().toString(), m_szPlanID,
							szRemark);
					if (bRet)
					{
						szMessage = "计划已保存";
					} else
					{
						szMessage = "计划保存时发生错误";
					}
				}
				// what = 1 selects the only case the handler processes.
				Message message = Message.obtain();
				Bundle data = new Bundle();
				data.putBoolean("b", bRet);
				message.setData(data);
				message.what = 1;
				message.obj = szMessage;
				handler.sendMessage(message);

			}
		}).start();
	}

	/**
	 * Loads the plan named by m_szPlanID off the UI thread, then fills the form in onPostExecute.
	 * m_bError and imsCar carry the result between the two steps.
	 */
	private class GetCarDetailTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			ImsCar ims = CarMgr.GetCarPlanDetail(m_szPlanID);
			if (ims == null)
			{
				m_bError = false;
			} else
			{
				m_bError = true;
				imsCar = ims;
			}
			return "0";
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (m_bError)
			{
				// Kept so the persons watcher can fall back to the stored count.
				m_ulPersons = imsCar.m_ulPlanPersons;
				m_editPlanName.setText(imsCar.m_szCarType + "(" + imsCar.m_szCarNumber + ")");
				m_editPlanDays.setText(imsCar.m_szPlanDays);
				m_editPlanPersons.setText(imsCar.m_ulPlanPersons + "");
				m_editPlanStartPlace.setText(imsCar.m_szPlanStartPlace);
				m_editPlanEndPlace.setText(imsCar.m_szPlanEndPlace);
				m_editPlanStartDate.setText(imsCar.m_szPlanStartDate);
				m_editPlanRemark.setText(imsCar.m_szPlanRemark);
				// Selects the plan's stored driver, offset by one for the placeholder entry.
				for (int i = 0; i < CarMgr.m_driverList.size(); i++)
				{
					if (CarMgr.m_driverList.get(i).trim()
							.equals(imsCar.m_szPlanDriver.trim()))
					{
						m_spinnerPlan.setSelection(i + 1);
						break;
					}
				}
			} else
			{
				// On failure save is re-enabled, but m_bError stays false, so pressing save shows
				// only the waiting toast.
				m_btnSave.setEnabled(true);
				Toast toast = Toast.makeText(CarPlanAddActivity.this, "获取计划失败", Toast.LENGTH_SHORT);
				toast.show();
			}
			super.onPostExecute(result);
		}

	}
}
