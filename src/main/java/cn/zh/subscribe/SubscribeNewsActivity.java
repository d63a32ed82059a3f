/*
 * Lets the user build one news subscription and submit it over HTTP. The choices are place and
 * department, subscription type, and province, city and district. Popup list listeners write the
 * choices into the m_sz fields. UpdateUI then derives m_nTypeFlag from the type text, shows only
 * the region rows that type uses, and fills empty province, city and district values from the
 * application's location fields. The subscribe button validates the choices, checks for duplicates
 * in the shared mark list from m_IMCImpl.GetNewsAlertMark(), and queues an "addnewsalert" request.
 * The reply comes back through OnHttpRequestSuccess, which works because onCreate registers this
 * activity with m_responseSuccess; a NEWS_ALERT packet then updates the mark list, sorts it and
 * confirms with a dialog.
 */
package cn.zh.subscribe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.contact.PoliticalMap;
import cn.zh.data.ImsNewsAlert;
import cn.zh.data.ImsNewsAlertMark;
import cn.zh.news.MyNewsDepartmentAdapter;
import cn.zh.news.MyNewsPlaceAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements IHttpRequest so the application's shared response handler can hand HTTP results and
 * errors back to this screen; all selection state lives in the fields below and is shared by every
 * listener.
 */
public class SubscribeNewsActivity extends BaseActivity implements IHttpRequest{
	private String m_szPlace = "";// 新闻类型（中央、地方）
	private String m_szDepartment = "";// 新闻部门
	private String m_szProvince = "";// 省级新闻
	private String m_szCity = "";// 地市级新闻
	/**
	 * Holds the item text of the chosen type; UpdateUI compares it with fixed strings and replaces
	 * an empty value with the default type.
	 */
	private String m_szType = "";// 订阅类型（包含下级资讯还是只订阅本级资讯）
	private String m_szDistrict = "";// 区县级新闻
	private boolean m_bClick = false;
	/**
	 * Starts at 0. UpdateUI rewrites it from m_szType whenever it is not -1, so -1 (central) stays
	 * until choosing 地方 in the place list sets it back to 0.
	 */
	private int m_nTypeFlag;// 类型标志 中央：-1
							// 省级：0
							// 地市级：1
							// 区县级：2
	private MyApplication m_application;
	/**
	 * The application-wide Volley queue; requests added here carry the "addnewsalert" tag so
	 * onDestroy can cancel them.
	 */
	private RequestQueue m_queue;

	private TextView m_textPlace;// place显示框
	private TextView m_textProvince;// province显示框
	private TextView m_textCity;// city显示框
	private TextView m_textDistrict;// district显示框

	private Button m_btnBack;
	private TextView m_textClear;// 重置按钮
	private TextView m_textType;// class显示框
	private TextView m_textHeaderTitle;
	private Button m_btnSubscribe;

	private RelativeLayout m_layoutPlace;
	private RelativeLayout m_layoutProvince;
	private RelativeLayout m_layoutCity;
	private RelativeLayout m_layoutDistrict;
	private RelativeLayout m_layoutClass;

	private LinearLayout m_layoutLinearProvince;
	private LinearLayout m_layoutLinearCity;
	private LinearLayout m_layoutLinearClass;// 订阅layout
	private LinearLayout m_layoutLinearDivider1;
	private LinearLayout m_layoutLinearDivider2;
	private LinearLayout m_layoutLinearTown;// 区县布局
	private LinearLayout m_layoutLinearRegion;// 省、地市、区县布局

	/**
	 * Every popup below is built on the first click of its row and kept; Reset sets them to null
	 * so they are built again.
	 */
	private PopupWindow m_popupPlace;
	private PopupWindow m_popupProvince;

	private PopupWindow m_popupCity;

	private PopupWindow m_popupDistrict;

	private PopupWindow m_popupClass;

	/**
	 * Created once in onCreate and kept across popup rebuilds; the city and district adapters are
	 * refilled by the class and province listeners before their own popups open.
	 */
	private MyRegionAdapter m_adapterClass;
	private MyRegionAdapter m_adapterProvince;
	private MyRegionAdapter m_adapterCity;
	private MyRegionAdapter m_adapterDistrict;

	/**
	 * Set just before a request is queued; OnNewsAlert acts only while it is true and clears it
	 * first, so one request handles one NEWS_ALERT packet.
	 */
	private boolean m_bSubscribe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they find nothing.
		setContentView(R.layout.activity_subscibe_news);

		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Adds this activity as a packet listener; it receives HTTP results until onDestroy
		// removes it.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		m_layoutPlace = (RelativeLayout) findViewById(R.id.layout_place);
		m_layoutProvince = (RelativeLayout) findViewById(R.id.layout_province);
		m_layoutCity = (RelativeLayout) findViewById(R.id.layout_city);
		m_layoutDistrict = (RelativeLayout) findViewById(R.id.layout_district);
		m_layoutClass = (RelativeLayout) findViewById(R.id.layout_class);

		m_layoutLinearRegion = (LinearLayout) findViewById(R.id.layout_region);
		m_layoutLinearProvince = (LinearLayout) findViewById(R.id.linear_province);
		m_layoutLinearCity = (LinearLayout) findViewById(R.id.linear_city);
		m_layoutLinearClass = (LinearLayout) findViewById(R.id.linear_class);
		m_layoutLinearDivider1 = (LinearLayout) findViewById(R.id.layout_divider1);
		m_layoutLinearDivider2 = (LinearLayout) findViewById(R.id.layout_divider2);
		m_layoutLinearTown = (LinearLayout) findViewById(R.id.layout_town);

		m_textPlace = (TextView) findViewById(R.id.text_place);
		m_textProvince = (TextView) findViewById(R.id.text_province);
		m_textCity = (TextView) findViewById(R.id.text_city);
		m_textDistrict = (TextView) findViewById(R.id.text_district);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textClear = (TextView) findViewById(R.id.text_right);
		m_textType = (TextView) findViewById(R.id.text_class);
		// The header's right-hand text view serves as the reset control.
		m_textClear.setVisibility(View.VISIBLE);
		m_textClear.setText("重置");

		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("政策订阅");
		m_btnSubscribe = (Button) findViewById(R.id.btn_subsrcibe);
		m_adapterProvince = new MyRegionAdapter();
		m_adapterCity = new MyRegionAdapter();
		m_adapterDistrict = new MyRegionAdapter();
		m_adapterClass = new MyRegionAdapter();

		InitListeners();

		// With every field empty and m_nTypeFlag at 0, this first pass hides the type and region
		// rows because place is not 地方. It still sets m_szType to 订阅省级及中央资讯 and sets m_szProvince
		// to the location province.
		UpdateUI();
	}

	/**
	 * @Description: 设置按下返回箭头关闭页面的监听
	 * @param keyCode
	 * @param event
	 * @return: boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes the screen with the slide-out animation, then still passes the key on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any add request still in the queue, then detaches the listener so later packets
		// are not routed to a finished activity.
		m_queue.cancelAll("addnewsalert");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	/**
	 * Called for each element of an HTTP reply; only packets whose XNS is XNS_IM and whose command
	 * is NEWS_ALERT go on, and all others are ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd(); 
		if(szXNS.equals("XNS_IM") && szCmd.equals("NEWS_ALERT"))
		{
			OnNewsAlert(InCmdPacket);
		}
	}

	private void OnNewsAlert(CmdPacket inCmdPacket)
	{
		// The flag is cleared before handling, so a second NEWS_ALERT in the same reply does
		// nothing.
		if (m_bSubscribe)
		{
			m_bSubscribe = false;
			PopCmdPacket(inCmdPacket);
			SubScribeAlertDialog();
		}
	}
	
	/**
	 * Finds the mark whose alert ID equals the packet's alertid attribute. The loop does not
	 * break, so the last match wins.
	 */
	private void PopCmdPacket(CmdPacket InCmdPacket)
	{
		long ulAlertID = InCmdPacket.GetAttribUL("alertid");
		
		ImsNewsAlertMark imsNewsSubAlertMark = null;
		
		for(ImsNewsAlertMark item: m_application.m_IMCImpl.GetNewsAlertMark())
		{
			if (item.m_imsNewsAlert.m_ulAlertID ==ulAlertID)
			{
				imsNewsSubAlertMark = item;
			}
		}
		
		// When no existing mark matches, a new one is appended to the shared list first, and the
		// packet's fields are then written into that appended mark.
		if (imsNewsSubAlertMark == null)
		{
			imsNewsSubAlertMark = new ImsNewsAlertMark();
			m_application.m_IMCImpl.GetNewsAlertMark().add(imsNewsSubAlertMark);
		}
		m_application.m_IMCImpl.PopCmdPacketToImsNewsAlert(InCmdPacket,imsNewsSubAlertMark.m_imsNewsAlert);
		
		// Re-sorts the shared mark list after every insert or update, using
		// ImsNewsSubscribeComparator.
		ImsNewsSubscribeComparator comparator = new ImsNewsSubscribeComparator();
		Collections.sort(m_application.m_IMCImpl.GetNewsAlertMark(), comparator);
	}
	
	public void SubScribeAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeNewsActivity.this);
		builder.setMessage("成功添加订阅");
		
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// The dialog cannot be dismissed by back or an outside tap; the only way out is the
		// confirm button, which closes this screen.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	/**
	 * Shown when the subscribe handler finds a matching existing subscription; its button only
	 * closes the dialog and leaves the screen open for another choice.
	 */
	public void UNSubScribeAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeNewsActivity.this);
		builder.setMessage("已经添加了相同的订阅");
		
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}
	
	/**
	 * @Description: 监听的初始化
	 * @return: void
	 */
	private void InitListeners() {
		// 返回按钮
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		// 重置按钮
		m_textClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Reset();
			}
		});

		/**
		 * 订阅资讯--点击显示中央、地方新闻选项框
		 */
		m_layoutPlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on first use. The background drawable plus outside-touchable lets a tap
				// outside the popup dismiss it.
				if (m_popupPlace == null) {
					View viewPlace = getLayoutInflater().inflate(
							R.layout.popup_newsalert_place, null);
					m_popupPlace = new PopupWindow(viewPlace,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					m_popupPlace.setBackgroundDrawable(new BitmapDrawable());
					m_popupPlace.setOutsideTouchable(true);
					m_popupPlace.setAnimationStyle(R.style.popup_style);
					final ListView listPlace = (ListView) viewPlace
							.findViewById(R.id.list_place);
					final MyNewsPlaceAdapter adapterPlace = new MyNewsPlaceAdapter(
							SubscribeNewsActivity.this);
					listPlace.setAdapter(adapterPlace);
					final ListView listDepartment = (ListView) viewPlace
							.findViewById(R.id.list_department);
					final MyNewsDepartmentAdapter adapterDepartment = new MyNewsDepartmentAdapter(
							SubscribeNewsActivity.this);
					listDepartment.setAdapter(adapterDepartment);

					// place item点击后的监听事件
					listPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The department list switches to the central or local set for the
							// clicked place and its highlight returns to the first row.
							adapterPlace.setSelectedPos(position);
							adapterPlace.notifyDataSetInvalidated();
							adapterDepartment.setCentralOrLocal(position);
							adapterDepartment.notifyDataSetInvalidated();
							adapterDepartment.setSelectedPos(0);
							// Position 0 (不限) clears place, region and department and closes at
							// once. Positions 1 and 2 only record the place and keep the popup
							// open so a department can be picked next.
							if (position == 0) {
								// 选择“不限”--place
								m_szPlace = "";
								m_szProvince = "";
								m_szCity = "";
								m_szDepartment = "";
								m_popupPlace.dismiss();
								UpdateUI();
							} else if (position == 1) {
								// 选择“中央”--place
								m_szPlace = "中央";
								// -1 makes UpdateUI skip the whole region block, so no province,
								// city or district rows appear.
								m_nTypeFlag = -1;
							} else if (position == 2) {
								// 选择“地方”--place--->默认省级资讯
								m_szPlace = "地方";
								m_nTypeFlag = 0;
							}
						}
					});

					// department item点击后的监听事件
					listDepartment
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									adapterDepartment.setSelectedPos(position);
									// 点击place的”中央“选项后，清空省和地市的数据
									if (adapterPlace.getSelectedPos() == 1) {
										m_szProvince = "";
										m_szCity = "";
									}
									// listDepartment中选择的第1个选项 “不限”
									if (position == 0) {
										m_szDepartment = "";
									} else {
										m_szDepartment = adapterDepartment
												.getItem(position).toString();
									}
									m_popupPlace.dismiss();
									UpdateUI();
								}
							});
				}
				// 点击显示popup的界面
				if (m_popupPlace.isShowing()) {
					m_popupPlace.dismiss();
				} else {
					m_popupPlace.setFocusable(true);
					m_popupPlace.showAsDropDown(m_layoutPlace);
				}
			}
		});

		/**
		 * 资讯类型--订阅类型
		 */
		m_layoutClass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_popupClass == null) {
					View view = getLayoutInflater().inflate(
							R.layout.popup_newsalert_options, null);
					m_popupClass = new PopupWindow(view,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					m_popupClass.setBackgroundDrawable(new BitmapDrawable());
					m_popupClass.setOutsideTouchable(true);
					m_popupClass.setAnimationStyle(R.style.popup_style);
					ListView listOptions = (ListView) view
							.findViewById(R.id.list_options);
					// setCalss reloads the type list and highlights row 0; this only happens when
					// the popup is first built or rebuilt after Reset.
					m_adapterClass.setCalss();
					listOptions.setAdapter(m_adapterClass);

					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							m_adapterClass.setSelectedPos(position);
							// The stored item text decides m_nTypeFlag in UpdateUI, so it must
							// match one of the strings compared there.
							m_szType = (String) m_adapterClass.getItem(position);
							// 按所选类型更新地市列表
							if (position == 1 || position == 4 || position == 7) {
								if (m_szProvince.equals("")) {
									m_adapterCity
											.setCity(m_application.m_szLocationProvince);
								} else {
									m_adapterCity.setCity(m_szProvince);
								}
							}
							// 按所选类型更新地市和区县列表
							else if (position == 2 || position == 5) {
								// Each empty level falls back to the location value. For example,
								// with province empty and city X, the city list comes from the
								// location province and the districts from that province plus X.
								if (m_szProvince.equals("")
										&& m_szCity.equals("")) {
									m_adapterCity
											.setCity(m_application.m_szLocationProvince);
									m_adapterDistrict.setDistrict(
											m_application.m_szLocationProvince,
											m_application.m_szLocationCity);
								} else if (!m_szProvince.equals("")
										&& m_szCity.equals("")) {
									m_adapterCity.setCity(m_szProvince);
									m_adapterDistrict.setDistrict(
											m_szProvince,
											m_application.m_szLocationCity);
								} else if (m_szProvince.equals("")
										&& !m_szCity.equals("")) {
									m_adapterCity
											.setCity(m_application.m_szLocationProvince);
									m_adapterDistrict
											.setDistrict(
													m_application.m_szLocationProvince,
													m_szCity);
								} else {
									m_adapterCity.setCity(m_szProvince);
									m_adapterDistrict.setDistrict(m_szProvince,
											m_szCity);
								}
							}

							// The UI is refreshed before the popup closes, so the new type's rows
							// and defaults are already in place.
							UpdateUI();
							m_popupClass.dismiss();
						}
					});
				}
				if (m_popupClass.isShowing()) {
					m_popupClass.dismiss();
				} else {
					// 设置popupWindow在界面的居中位置
					m_popupClass.setFocusable(true);
					m_popupClass.showAtLocation(getWindow().getDecorView(),
							Gravity.CENTER, 0, 0);
				}
			}
		});

		/**
		 * 省级选择框 点击省级
		 */
		m_layoutProvince.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_popupProvince == null) {
					View view = getLayoutInflater().inflate(
							R.layout.popup_newsalert_options, null);
					m_popupProvince = new PopupWindow(view,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					m_popupProvince.setBackgroundDrawable(new BitmapDrawable());
					m_popupProvince.setOutsideTouchable(true);
					m_popupProvince.setAnimationStyle(R.style.popup_style);
					ListView listOptions = (ListView) view
							.findViewById(R.id.list_options);
					// setProvince highlights the location province when it is the current
					// province, and the first row otherwise.
					m_adapterProvince.setProvince();
					listOptions.setAdapter(m_adapterProvince);

					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							m_adapterProvince.setSelectedPos(position);
							// Picking a province cascades downward: the city list is reloaded with
							// its highlight on row 0, and the district list follows that first
							// city.
							m_szProvince = (String) m_adapterProvince
									.getItem(position);
							m_adapterCity.setCity(m_szProvince);
							m_adapterCity.setSelectedPos(0);// 重新选择省级之后，市级定位到第一项
							// If the new city list is empty or starts with an empty entry, the
							// district list is built from the previous m_szCity instead.
							if (m_adapterCity.getCount() == 0
									|| m_adapterCity.getItem(0) == null
									|| "".equals(m_adapterCity.getItem(0))) {
								m_adapterDistrict.setDistrict(m_szProvince,
										m_szCity);
							} else {
								m_adapterDistrict
										.setDistrict(
												m_szProvince,
												(String) m_adapterCity
														.getItem(0));
							}
							m_adapterDistrict.setSelectedPos(0);// 重新选择省级之后，区县则重新定位到第一项
							// City and district default to the first entries of the new lists, or
							// to "" when a list is empty. For example, with province P, first city
							// C1 and first district D1, the result is m_szCity=C1 and
							// m_szDistrict=D1.
							m_szCity = (m_adapterCity.getCount() > 0 && m_adapterCity.getItem(0) != null)
									? m_adapterCity.getItem(0).toString() : "";
							m_szDistrict = (m_adapterDistrict.getCount() > 0 && m_adapterDistrict.getItem(0) != null)
									? m_adapterDistrict.getItem(0).toString() : "";
							UpdateUI();
							m_popupProvince.dismiss();
						}
					});
				}
				if (m_popupProvince.isShowing()) {
					m_popupProvince.dismiss();
				} else {
					// 设置popupWindow在界面的居中位置
					m_popupProvince.setFocusable(true);
					m_popupProvince.showAtLocation(
							getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		});

		/**
		 * 地市级选择框 点击地市
		 */
		m_layoutCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_popupCity == null) {
					View view = getLayoutInflater().inflate(
							R.layout.popup_newsalert_options, null);
					m_popupCity = new PopupWindow(view,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					m_popupCity.setBackgroundDrawable(new BitmapDrawable());
					m_popupCity.setOutsideTouchable(true);
					m_popupCity.setAnimationStyle(R.style.popup_style);
					ListView listOptions = (ListView) view
							.findViewById(R.id.list_options);
					// Shares m_adapterCity, which the province and type listeners have already
					// filled for the current province.
					listOptions.setAdapter(m_adapterCity);

					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							m_adapterCity.setSelectedPos(position);
							m_szCity = (String) m_adapterCity.getItem(position);
							// Changing the city drops the old district and takes the first
							// district of the new city, or leaves "" when that city has none.
							m_szDistrict = "";
							m_adapterDistrict.setDistrict(m_szProvince,
									m_szCity);
							if (m_adapterDistrict.getCount() > 0
									&& m_adapterDistrict.getItem(0) != null) {
								m_szDistrict = m_adapterDistrict.getItem(0)
										.toString();
							}
							UpdateUI();
							m_popupCity.dismiss();
						}
					});
				}
				// 未选择省级之前不显示市级选择框
				if (m_szProvince.equals("")) {
				} else {
					if (m_popupCity.isShowing()) {
						m_popupCity.dismiss();
					} else {
						// 设置popupWindow在界面的居中位置
						m_popupCity.setFocusable(true);
						m_popupCity.showAtLocation(getWindow()
								.getDecorView(), Gravity.CENTER, 0, 0);
					}
				}
			}
		});

		/**
		 * 区县级选择框 点击区县
		 */
		m_layoutDistrict.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_popupDistrict == null) {
					View view = getLayoutInflater().inflate(
							R.layout.popup_newsalert_options, null);
					m_popupDistrict = new PopupWindow(view,
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					m_popupDistrict.setBackgroundDrawable(new BitmapDrawable());
					m_popupDistrict.setOutsideTouchable(true);
					m_popupDistrict.setAnimationStyle(R.style.popup_style);
					ListView listOptions = (ListView) view
							.findViewById(R.id.list_options);
					listOptions.setAdapter(m_adapterDistrict);

					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int position, long id) {
							m_adapterDistrict.setSelectedPos(position);
							m_szDistrict = (String) m_adapterDistrict
									.getItem(position);
							UpdateUI();
							m_popupDistrict.dismiss();
						}
					});
				}
				// 未选择地市之前不显示区县选择框
				if (m_szCity.equals("")) {
				} else {
					if (m_popupDistrict.isShowing()) {
						m_popupDistrict.dismiss();
					} else {
						// 设置popupWindow在界面的居中位置
						m_popupDistrict.setFocusable(true);
						m_popupDistrict.showAtLocation(getWindow()
								.getDecorView(), Gravity.CENTER, 0, 0);
					}
				}
			}
		});

		/**
		 * 定阅按钮 点击订阅
		 * 
		 */
		m_btnSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// m_bClick is set once a request is sent and reset only when it fails, so a request
				// is not sent twice while one is pending.
				if (!m_bClick){
					// With 10 or more stored subscriptions, a toast is shown and the screen closes
					// without sending anything.
					if (m_application.m_IMCImpl.GetNewsAlertMark().size() >= 10) {
						Toast toast = Toast.makeText(SubscribeNewsActivity.this,
								"最多可以订阅10条", Toast.LENGTH_SHORT);
						toast.show();
						finish();
					} 
					else if (m_szPlace.equals("")) {
						Toast toast = Toast.makeText(SubscribeNewsActivity.this,
								"请选择系统", Toast.LENGTH_SHORT);
						toast.show();
					}
					else 
					{
						// Levels below the chosen type are blanked so the request and the
						// duplicate check only carry levels the type uses: flag 0 keeps province
						// only, and flag 1 keeps province and city.
						if (m_nTypeFlag == 0)
						{
							m_szCity = "";
							m_szDistrict = "";
						}
						if(m_nTypeFlag == 1)
						{
							m_szDistrict = "";
						}
						// City-level and district-level types need a city, and district-level
						// types also need a district; each missing value gets its own toast.
						if (((m_nTypeFlag == 1)||(m_nTypeFlag == 2)) && m_szCity.equals(""))
						{
							Toast toast = Toast.makeText(SubscribeNewsActivity.this,
									"请选择地市", Toast.LENGTH_SHORT);
							toast.show();
						}
						else if ((m_nTypeFlag == 2)&&m_szDistrict.equals(""))
						{
							Toast toast = Toast.makeText(SubscribeNewsActivity.this,
									"请选择区县", Toast.LENGTH_SHORT);
							toast.show();
						}
						else
						{
							// An existing item is a duplicate when place, department and type text
							// all match. Deeper levels are compared only while the new
							// subscription sets them. For example, new province P with an empty
							// city matches any item with province P. A difference at a set level
							// moves on to the next item.
							String szType = m_textType.getText().toString();
							//判断本地是否有该订阅项
							for (ImsNewsAlertMark item:m_application.m_IMCImpl.GetNewsAlertMark())
							{
								if (item.m_imsNewsAlert.m_strPlace.equals(m_szPlace)
										&&item.m_imsNewsAlert.m_strDepartment.equals(m_szDepartment)
										&&item.m_imsNewsAlert.m_strType.equals(szType))
								{
									// No province means the first three fields alone decide a
									// duplicate.
									if (m_szProvince == null||m_szProvince.equals(""))
									{
										UNSubScribeAlertDialog();
										return;
									}
									if (item.m_imsNewsAlert.m_strProvince.equals(m_szProvince))
									{
										if (m_szCity == null ||"".equals(m_szCity))
										{
											UNSubScribeAlertDialog();
											return;
										}
										if (item.m_imsNewsAlert.m_strCity.equals(m_szCity))
										{
											if (m_szDistrict == null ||"".equals(m_szDistrict))
											{
												UNSubScribeAlertDialog();
												return;
											}else
											{
												if (item.m_imsNewsAlert.m_strDistrict.equals(m_szDistrict))
												{
													UNSubScribeAlertDialog();
													return;
												}else
												{
													continue;
												}
											}
										}else
										{
											continue;
										}
									}else
									{
										continue;
									}
								}
							}
							
							// Set before queuing so the NEWS_ALERT packet in the reply is accepted
							// by OnNewsAlert.
							m_bSubscribe = true;
							
							ImsNewsAlert newsAlert = new ImsNewsAlert();
							newsAlert.m_strPlace = m_szPlace;
							newsAlert.m_strDepartment = m_szDepartment;
							newsAlert.m_strProvince = m_szProvince;
							newsAlert.m_strCity = m_szCity;
							newsAlert.m_strDistrict = m_szDistrict;
							// The type comes from the displayed text, the same value the duplicate
							// check used.
							newsAlert.m_strType = m_textType.getText().toString();
							AddNewsAlert(newsAlert);
							m_bClick = true;
						}
					}
				}
			}
		});
	}

	/**
	 * Sends the session ID and all six alert fields through the application's request builder. The
	 * reply is delivered to OnHttpRequestSuccess or OnHttpRequestError of registered listeners.
	 */
	public void AddNewsAlert(ImsNewsAlert newsAlert) {
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest request = m_application.m_responseSuccess.AddNewsAlert(szSSID,
				newsAlert.m_strType, newsAlert.m_strPlace,newsAlert.m_strDepartment,
				newsAlert.m_strProvince, newsAlert.m_strCity, newsAlert.m_strDistrict);
		request.setTag("addnewsalert");
		m_queue.add(request);
	}
	
	/**
	 * @Description: 更新主界面ui
	 * @return: void
	 */
	private void UpdateUI() {
		// place不是“地方”时隐藏类型和区域选择
		if (!m_szPlace.equals("地方")) {
			// Type and region choices apply only to local (地方) subscriptions; for central or unset
			// place both sections are hidden.
			m_layoutLinearRegion.setVisibility(View.GONE);
			m_layoutLinearClass.setVisibility(View.GONE);
		} else {
			m_layoutLinearClass.setVisibility(View.VISIBLE);
			m_layoutLinearRegion.setVisibility(View.VISIBLE);
		}

		// Every region row is hidden and every text blanked first; the branches below then show
		// only the rows the current type needs, so rows from an earlier type never stay visible.
		clearLinear();

		// 非中央资讯时按订阅类型显示省、地市、区县选择框
		if (m_nTypeFlag != -1) {
			// The first group of type strings gives flag 0 (province row), the second gives flag 1
			// (province and city), and the third gives flag 2 (all three). A string in none of
			// them keeps the old flag and shows no region row.
			if (m_szType.equals("")
					|| m_szType.equals("订阅省级及中央资讯")
					|| m_szType.equals("只订阅省级资讯")
					|| m_szType.equals("订阅省级及所辖地市、区县级资讯")) {
				// 显示省级、隐藏地市和区县选择框
				m_layoutLinearProvince.setVisibility(View.VISIBLE);
				m_nTypeFlag = 0;
			} else if (m_szType.equals("订阅市级及省级、中央资讯")
					|| m_szType.equals("订阅市级及所辖区县级资讯")
					|| m_szType.equals("只订阅市级资讯")) {
				// 显示省级和地市选择框、隐藏区县
				m_layoutLinearProvince.setVisibility(View.VISIBLE);
				m_layoutLinearDivider1.setVisibility(View.VISIBLE);
				m_layoutLinearCity.setVisibility(View.VISIBLE);
				m_nTypeFlag = 1;
			} else if (m_szType.equals("订阅区县及市级、省级、中央资讯")
					|| m_szType.equals("只订阅区县级资讯")) {
				// 显示省级、地市和区县选择框
				m_layoutLinearProvince.setVisibility(View.VISIBLE);
				m_layoutLinearDivider1.setVisibility(View.VISIBLE);
				m_layoutLinearCity.setVisibility(View.VISIBLE);
				m_layoutLinearTown.setVisibility(View.VISIBLE);
				m_layoutLinearDivider2.setVisibility(View.VISIBLE);
				m_nTypeFlag = 2;
			}

			// An empty type becomes the province-level default, so the displayed text, the
			// duplicate check and the request all have a value.
			m_szType = m_szType.equals("") ? "订阅省级及中央资讯" : m_szType;
			m_textType.setText(m_szType);

			
			String m_szLocationProvince = m_application.m_szLocationProvince;
			// An unset province falls back to the location province, so even the hidden row
			// carries a value.
			m_szProvince = !m_szProvince.equals("") ? m_szProvince : m_szLocationProvince;
			m_textProvince.setText(m_szProvince);

			// For a province other than the location one, city and district show only what the
			// user chose. Otherwise the location values fill the gaps and are also copied into the
			// fields for flags 1 and 2. For example, with flag 1 and m_szCity "", m_szCity becomes
			// the location city.
			if (!m_szProvince.equals("") && !m_szProvince.equals(m_application.m_szLocationProvince)) {
				m_textCity.setText(m_szCity.equals("") ? "" : m_szCity);
				m_textDistrict
						.setText(m_szDistrict.equals("") ? "" : m_szDistrict);
			} else {
				m_textCity.setText(m_szCity.equals("") ? m_application.m_szLocationCity : m_szCity);
				m_textDistrict.setText(m_szDistrict.equals("") ? m_application.m_szLocationDistrict : m_szDistrict);
				if (m_nTypeFlag == 1) {
					m_szCity = m_szCity.equals("") ? m_application.m_szLocationCity : m_szCity;
				} else if (m_nTypeFlag == 2) {
					m_szCity = m_szCity.equals("") ? m_application.m_szLocationCity : m_szCity;
					m_szDistrict = m_szDistrict.equals("") ? m_application.m_szLocationDistrict : m_szDistrict;
				}
			}
		}

		// 订阅系统
		if (!m_szPlace.equals("") && !m_szDepartment.equals("")) {
			m_textPlace.setText(m_szPlace + "-" + m_szDepartment);
		} else if (!m_szPlace.equals("")) {
			m_textPlace.setText(m_szPlace + "-不限");
		} else {
			m_textPlace.setText("不限");
		}
	}

	/**
	 * @Description: 清空省、地市、区县、类型等编辑框中的数据
	 * @return: void
	 */
	private void clearLinear() {
		// Hides the province, city and district rows and both dividers, and blanks their texts;
		// UpdateUI re-shows the ones it needs.
		m_layoutLinearProvince.setVisibility(View.GONE);
		m_layoutLinearDivider1.setVisibility(View.GONE);
		m_layoutLinearDivider2.setVisibility(View.GONE);
		m_layoutLinearCity.setVisibility(View.GONE);
		m_layoutLinearTown.setVisibility(View.GONE);

		m_textType.setText("");
		m_textProvince.setText("");
		m_textCity.setText("");
		m_textDistrict.setText("");
	}

	/**
	 * 
	 * @Description: 点击重置，清空所有界面数据
	 * @return: void
	 */
	private void Reset() {
		// Dropping the popups makes the next click rebuild them, which re-runs setCalss and
		// setProvince and so resets their highlights. m_nTypeFlag is not changed here, so
		// UpdateUI's region block runs only when it is not -1.
		m_popupPlace = null;
		m_popupProvince = null;
		m_popupCity = null;
		m_popupDistrict = null;
		m_popupClass = null;

		m_szPlace = "";// 新闻类型（中央、地方）
		m_szDepartment = "";// 新闻部门
		m_szProvince = "";// 省级新闻
		m_szCity = "";// 地市级新闻
		m_szDistrict = "";// 区县级新闻
		m_szType = "";// 订阅类型（包含下级资讯还是只订阅本级资讯）

		UpdateUI();
	}

	/**
	 * A string list with one highlighted row. Its content is replaced by setCalss, setProvince,
	 * setCity or setDistrict, and setSelectedPos moves the highlight.
	 */
	private class MyRegionAdapter extends BaseAdapter {
		private List<String> m_listRegion;
		private int m_nSelectedPos = 0;

		public void setCalss() {
			m_listRegion = PoliticalMap.getClassList();
			m_nSelectedPos = 0;// 重新选择订阅类型之后，默认属于第一项
		}

		public void setProvince() {
			m_listRegion = PoliticalMap.getProvinceList(getResources());
			if (m_listRegion != null
					&& m_szProvince.equals(m_application.m_szLocationProvince)) {
				// indexOf gives -1 when the location province is absent, and then no row is
				// highlighted.
				m_nSelectedPos = m_listRegion.indexOf(m_application.m_szLocationProvince);
			} else {
				m_nSelectedPos = 0;
			}
		}

		public void setCity(String szProvince) {
			m_listRegion = PoliticalMap.getCityList(getResources(),szProvince);
			// For the location province the highlight moves to the location city only when
			// m_szCity equals it, and otherwise keeps its previous position. Any other province
			// resets it to row 0.
			if (m_listRegion != null
					&& szProvince.equals(m_application.m_szLocationProvince)) {
				if (m_szCity.equals(m_application.m_szLocationCity)) {
					m_nSelectedPos = m_listRegion.indexOf(m_application.m_szLocationCity);
				}
			} else {
				m_nSelectedPos = 0;
			}
		}

		public void setDistrict(String szProvince, String szCity) {
			m_listRegion = PoliticalMap.getCountyList(getResources(),
					szProvince, szCity);
			if (m_listRegion != null
					&& szProvince.equals(m_application.m_szLocationProvince)
					&& szCity.equals(m_application.m_szLocationCity)) {
				// For the location province and city, an unset or matching district highlights the
				// location district. Otherwise the previous position is kept.
				if ((m_szDistrict.equals("") || m_szDistrict.equals(m_application.m_szLocationDistrict))) {
					m_nSelectedPos = m_listRegion.indexOf(m_application.m_szLocationDistrict);
				}
			} else {
				m_nSelectedPos = 0;
			}
		}

		public void setSelectedPos(int nPos) {
			m_nSelectedPos = nPos;
		}

		public void clearData() {
			m_listRegion = null;
			m_nSelectedPos = 0;
		}

		@Override
		public int getCount() {
			// A list that was never loaded, or was cleared, counts as empty, so the ListView shows
			// no rows.
			return m_listRegion == null ? 0 : m_listRegion.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listRegion.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are reused. The ViewHolder stored in the tag keeps the TextView so findViewById
			// runs only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.index_news_place_list, null);
				holder.m_textPlace = (TextView) convertView
						.findViewById(R.id.text_place);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.m_textPlace.setText(m_listRegion.get(position));

			// The selected row gets a red background with white text; every other row is reset to
			// gray, because reused views may still carry the highlight.
			if (position == m_nSelectedPos) {
				holder.m_textPlace.setBackgroundResource(R.color.red_province);
				holder.m_textPlace.setTextColor(getResources().getColor(
						R.color.white_color));
			} else {
				holder.m_textPlace.setBackgroundResource(R.color.gray_background);
				holder.m_textPlace.setTextColor(getResources().getColor(
						R.color.body_text_color));
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView m_textPlace;
		}
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is read as a string, parsed into a CmdPacket and routed like a pushed
		// packet. An exception skips only that element, and the loop continues.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String strJson = jsonArray.getString(i);
				CmdPacket packet = new CmdPacket();
				packet.SetString(strJson);
				OnC2SReceivedPacket(packet);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		// Clearing both flags lets the subscribe button send again and stops a later NEWS_ALERT
		// from being handled as this request's reply.
		m_bSubscribe = false;
		m_bClick = false;
	}
}
