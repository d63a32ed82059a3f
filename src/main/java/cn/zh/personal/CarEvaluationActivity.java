/*
 * Collects a twenty-item yes/no evaluation and three free-text remarks, turns them into an XML
 * document and submits it on a background thread. setData pairs each item's yes box and no box
 * through listeners that keep the shared m_select array in step and make the two boxes exclude
 * each other. The submit button first requires every item to be answered, then asks for
 * confirmation. It builds the XML with produceXml and calls CarMgr.AddCarFeedback off the UI
 * thread. The result comes back as a message to handler, which either closes the screen or
 * re-enables the button.
 */
package cn.zh.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CarMgr;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CarEvaluationActivity extends Activity {
	// 定义所有的checkbox
	private List<CheckBox> m_data;
	/**
	 * The no boxes, parallel to m_data: index i of this list, of m_data and of m_select describes
	 * the same item, so all three must keep the same length and order.
	 */
	private List<CheckBox> m_dataNo;

	private Button m_btnBack;
	private Button m_btnAdd;

	// 保存结果 1，-1，0 对应 是，未选择，否
	private int[] m_select = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, };

	private EditText m_complaints;// 投诉部分建议
	private EditText m_praise;// 表扬部分建议
	private EditText m_opinion;// 其他部分建议

	/**
	 * Values read from the launching intent; they become attributes of the Node element, and
	 * ulPlanID must be non-empty for a save to be attempted.
	 */
	private String Driver, ulPlanID, CFFAppraiser;
	/**
	 * Set on the UI thread just before the worker thread starts, and only read by that thread
	 * afterwards.
	 */
	private String xmlFeedBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_evaluation);

		setData();

		// These empty defaults survive only if reading the extras throws; getStringExtra returns
		// null for a missing key, so an absent extra leaves the field null.
		Driver = "";
		ulPlanID = "";
		CFFAppraiser = "";

		try {
			Driver = getIntent().getStringExtra("Driver");
			ulPlanID = getIntent().getStringExtra("ulPlanID");
			CFFAppraiser = getIntent().getStringExtra("CFFAppraiser");
		} catch (Exception e) {
		}

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so that this exit uses the slide animation instead of
				// the default transition.
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		m_btnAdd = (Button) findViewById(R.id.button_all);
		m_btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any item still at -1 blocks the submit; for example, answering 19 of the 20
				// items shows the toast and returns before the dialog appears.
				for (int i = 0; i < m_select.length; i++) {
					if (m_select[i] == -1) {
						// A duration of 0 is Toast.LENGTH_SHORT.
						Toast.makeText(CarEvaluationActivity.this, "请填写完整", 0)
								.show();
						return;
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(
						CarEvaluationActivity.this);
				builder.setMessage("确认提交？");
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// Disabled before the request so a second tap cannot start a
								// second save; handler re-enables it only when the save fails.
								m_btnAdd.setEnabled(false);
								// Built here on the UI thread, before the worker starts, because
								// produceXml reads the EditText views.
								xmlFeedBack = produceXml();
								System.out.println(xmlFeedBack);
								new Thread(new Runnable() {

									@Override
									public void run() {
										// b stays false unless the call is made and succeeds, so
										// an empty plan id and an empty XML string are reported
										// with the same error text as a failed save.
										boolean b = false;
										String message = "";

										if (ulPlanID != null
												&& ulPlanID.length() > 0
												&& xmlFeedBack.length() > 0) {
											b = CarMgr.AddCarFeedback(ulPlanID,
													xmlFeedBack);
											if (b) {
												message = "评价已保存";
											} else {
												message = "评价保存时发生错误";
											}
										} else {
											message = "评价保存时发生错误";
										}
										// The outcome goes back as what=1, with the success flag
										// in the bundle under "b" and the text in obj, because
										// views may only be touched from the UI thread.
										Message msg = Message.obtain();
										Bundle data = new Bundle();
										data.putBoolean("b", b);
										msg.setData(data);
										msg.what = 1;
										msg.obj = message;
										handler.sendMessage(msg);
									}
								}).start();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// Not cancelable, so the dialog closes only through one of its two buttons.
				builder.setCancelable(false);
				builder.create().show();
			}
		});
	}

	/**
	 * 初始化
	 */
	private void setData() {
		m_data = new ArrayList<CheckBox>();
		m_data.add((CheckBox) findViewById(R.id.CheckBox20));
		m_data.add((CheckBox) findViewById(R.id.CheckBox19));
		m_data.add((CheckBox) findViewById(R.id.CheckBox18));
		m_data.add((CheckBox) findViewById(R.id.CheckBox17));
		m_data.add((CheckBox) findViewById(R.id.CheckBox16));
		m_data.add((CheckBox) findViewById(R.id.CheckBox15));
		m_data.add((CheckBox) findViewById(R.id.CheckBox14));
		m_data.add((CheckBox) findViewById(R.id.CheckBox13));
		m_data.add((CheckBox) findViewById(R.id.CheckBox12));
		m_data.add((CheckBox) findViewById(R.id.CheckBox11));
		m_data.add((CheckBox) findViewById(R.id.CheckBox10));
		m_data.add((CheckBox) findViewById(R.id.CheckBox09));
		m_data.add((CheckBox) findViewById(R.id.CheckBox08));
		m_data.add((CheckBox) findViewById(R.id.CheckBox07));
		m_data.add((CheckBox) findViewById(R.id.CheckBox06));
		m_data.add((CheckBox) findViewById(R.id.CheckBox05));
		m_data.add((CheckBox) findViewById(R.id.CheckBox04));
		m_data.add((CheckBox) findViewById(R.id.CheckBox03));
		m_data.add((CheckBox) findViewById(R.id.CheckBox02));
		m_data.add((CheckBox) findViewById(R.id.CheckBox01));

		m_dataNo = new ArrayList<CheckBox>();
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox20_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox19_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox18_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox17_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox16_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox15_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox14_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox13_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox12_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox11_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox10_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox09_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox08_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox07_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox06_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox05_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox04_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox03_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox02_1));
		m_dataNo.add((CheckBox) findViewById(R.id.CheckBox01_1));

		for (int j = 0; j < m_data.size(); j++) {
			CheckBox checkBox = m_data.get(j);
			// Copied into a final local so that each anonymous listener captures its own index.
			final int i = j;
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { // 这里是相应的值改变的时候执行的响应函数
					// isChecked：你选中时是true，否则是false
					// buttonView：调用此反馈的对象
					if (m_select[i] == 0) {
						// Switching from no to yes: unchecking the no box fires its listener while
						// m_select[i] is still 0, which sets it to -1, and only then is it set to
						// 1 here. Setting 1 first would make the no listener see 1, re-check this
						// already checked box (no event), store 0, and leave the item recorded as
						// no.
						CheckBox checkBoxs = m_dataNo.get(i);
						checkBoxs.setChecked(!isChecked);

						m_select[i] = 1;
					} else if (m_select[i] == -1) {
						m_select[i] = 1;
					} else if (m_select[i] == 1) {
						// Unchecking the yes box of an item answered yes returns it to unanswered.
						m_select[i] = -1;
					}
				}
			});
		}

		// Mirror of the loop above for the no boxes, recording 0 instead of 1.
		for (int j = 0; j < m_dataNo.size(); j++) {
			CheckBox checkBox = m_dataNo.get(j);
			final int i = j;
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) { // 这里是相应的值改变的时候执行的响应函数
					// isChecked：你选中时是true，否则是false
					// buttonView：调用此反馈的对象
					if (m_select[i] == 1) {
						// Same ordering as in the yes listener: the yes box's listener runs first
						// and moves 1 to -1, and only afterwards is 0 stored here.
						CheckBox checkBoxs = m_data.get(i);
						checkBoxs.setChecked(!isChecked);

						m_select[i] = 0;
					} else if (m_select[i] == -1) {
						m_select[i] = 0;
					} else if (m_select[i] == 0) {
						m_select[i] = -1;
					}
				}
			});
		}

		// editText1 to editText3 are read only when produceXml runs at submit time.
		m_complaints = (EditText) findViewById(R.id.editText1);
		m_praise = (EditText) findViewById(R.id.editText2);
		m_opinion = (EditText) findViewById(R.id.editText3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.car_evaluation, menu);
		return true;
	}

	/**
	 * Created with the activity, so it is bound to the main thread's looper and may update views
	 * and finish the screen.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				boolean b = bundle.getBoolean("b");
				// On success a confirmation dialog is shown, and its only button closes this
				// screen with the same slide animation as the back button.
				if (b == true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CarEvaluationActivity.this);
					builder.setMessage(msg.obj.toString());
					builder.setTitle("提示");
					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
									overridePendingTransition(
											R.anim.in_from_left,
											R.anim.out_to_right);
								}
							});
					builder.setCancelable(false);
					// Back may have closed this screen while the save ran.
					if (!isFinishing()) builder.create().show();
				} else {
					// On failure the answers and remarks stay as entered, and re-enabling the
					// button lets the user retry.
					Toast toast = Toast.makeText(CarEvaluationActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT);
					toast.show();
					m_btnAdd.setEnabled(true);
				}
				break;
			}
		};
	};

	/**
	 * 创建XML
	 * 
	 * @return
	 */
	private String produceXml() {
		// 创建一个新的字符串
		StringWriter stringWriter = new StringWriter();
		// If the serializer throws, the exception is printed and whatever was written so far is
		// returned, which may be an empty or partial document.
		try {
			// 获取一个XmlPullParserFactory实例
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// 使用factory获取XmlSerializer实例
			XmlSerializer xmlSerializer = factory.newSerializer();
			// 设置XmlSerializer的输出，这里使用stringWriter
			xmlSerializer.setOutput(stringWriter);
			// 生成xml头部信息，编码为gb2312
			xmlSerializer.startDocument("gb2312", null);

			// 创建根节点<CarFeedback>
			xmlSerializer.startTag(null, "CarFeedback");

			// 创建<Node>节点
			xmlSerializer.startTag(null, "Node");
			// Carries the three values read from the intent in onCreate.
			xmlSerializer.attribute(null, "Driver", Driver);
			xmlSerializer.attribute(null, "ulPlanID", ulPlanID);
			xmlSerializer.attribute(null, "CFFAppraiser", CFFAppraiser);

			// Elements m_qqResult through m_wmlmResult hold m_select[0] to m_select[19] in order,
			// each 1 or 0 after the completeness check. Index 0 is the CheckBox20 pair and index
			// 19 the CheckBox01 pair, because setData adds the boxes in reverse.
			xmlSerializer.startTag(null, "m_qqResult");
			xmlSerializer.text(m_select[0] + "");
			xmlSerializer.endTag(null, "m_qqResult");
			xmlSerializer.startTag(null, "m_zjResult");
			xmlSerializer.text(m_select[1] + "");
			xmlSerializer.endTag(null, "m_zjResult");
			xmlSerializer.startTag(null, "m_wasResult");
			xmlSerializer.text(m_select[2] + "");
			xmlSerializer.endTag(null, "m_wasResult");
			xmlSerializer.startTag(null, "m_jyResult");
			xmlSerializer.text(m_select[3] + "");
			xmlSerializer.endTag(null, "m_jyResult");
			xmlSerializer.startTag(null, "m_dhResult");
			xmlSerializer.text(m_select[4] + "");
			xmlSerializer.endTag(null, "m_dhResult");
			xmlSerializer.startTag(null, "m_jasResult");
			xmlSerializer.text(m_select[5] + "");
			xmlSerializer.endTag(null, "m_jasResult");
			xmlSerializer.startTag(null, "m_helpResult");
			xmlSerializer.text(m_select[6] + "");
			xmlSerializer.endTag(null, "m_helpResult");
			xmlSerializer.startTag(null, "m_ascfResult");
			xmlSerializer.text(m_select[7] + "");
			xmlSerializer.endTag(null, "m_ascfResult");
			xmlSerializer.startTag(null, "m_wxjcResult");
			xmlSerializer.text(m_select[8] + "");
			xmlSerializer.endTag(null, "m_wxjcResult");
			xmlSerializer.startTag(null, "m_tqljResult");
			xmlSerializer.text(m_select[9] + "");
			xmlSerializer.endTag(null, "m_tqljResult");
			xmlSerializer.startTag(null, "m_dwsjResult");
			xmlSerializer.text(m_select[10] + "");
			xmlSerializer.endTag(null, "m_dwsjResult");
			xmlSerializer.startTag(null, "m_trjsResult");
			xmlSerializer.text(m_select[11] + "");
			xmlSerializer.endTag(null, "m_trjsResult");
			xmlSerializer.startTag(null, "m_slzsResult");
			xmlSerializer.text(m_select[12] + "");
			xmlSerializer.endTag(null, "m_slzsResult");
			xmlSerializer.startTag(null, "m_cnxyResult");
			xmlSerializer.text(m_select[13] + "");
			xmlSerializer.endTag(null, "m_cnxyResult");
			xmlSerializer.startTag(null, "m_cndsResult");
			xmlSerializer.text(m_select[14] + "");
			xmlSerializer.endTag(null, "m_cndsResult");
			xmlSerializer.startTag(null, "m_ysclResult");
			xmlSerializer.text(m_select[15] + "");
			xmlSerializer.endTag(null, "m_ysclResult");
			xmlSerializer.startTag(null, "m_tcdwResult");
			xmlSerializer.text(m_select[16] + "");
			xmlSerializer.endTag(null, "m_tcdwResult");
			xmlSerializer.startTag(null, "m_zzzsResult");
			xmlSerializer.text(m_select[17] + "");
			xmlSerializer.endTag(null, "m_zzzsResult");
			xmlSerializer.startTag(null, "m_wjdhResult");
			xmlSerializer.text(m_select[18] + "");
			xmlSerializer.endTag(null, "m_wjdhResult");
			xmlSerializer.startTag(null, "m_wmlmResult");
			xmlSerializer.text(m_select[19] + "");
			xmlSerializer.endTag(null, "m_wmlmResult");

			// The three remark texts are written as element text, so the serializer escapes any
			// markup characters the user typed.
			xmlSerializer.startTag(null, "m_tousu");// 投诉部分建议
			xmlSerializer.text(m_complaints.getText().toString());
			xmlSerializer.endTag(null, "m_tousu");

			xmlSerializer.startTag(null, "m_biaoyang");// 表扬部分建议
			xmlSerializer.text(m_praise.getText().toString());
			xmlSerializer.endTag(null, "m_biaoyang");

			xmlSerializer.startTag(null, "m_qita");// 其他部分建议
			xmlSerializer.text(m_opinion.getText().toString());
			xmlSerializer.endTag(null, "m_qita");

			// 结束<Node>节点
			xmlSerializer.endTag(null, "Node");

			// 结束<CarFeedback>
			xmlSerializer.endTag(null, "CarFeedback");

			// endDocument closes any open tags and flushes the serializer into stringWriter;
			// without it, the end of the document might be missing from the string.
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The gb2312 in the header is only a declaration; the result is a Java string, and no
		// bytes are encoded here.
		return stringWriter.toString();
	}
}
