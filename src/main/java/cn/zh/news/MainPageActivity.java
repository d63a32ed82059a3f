/*
 * Runs the main news screen: eight tab labels sit above a ViewPager whose pages are built from a
 * saved, comma-separated menu order, and a counter shows how many policy notices exist for today.
 * onCreate must call MenusList, FragmentList and InitViewPager in that order, because m_menusList
 * feeds the fragment list and the fragment list feeds the adapter. Tab clicks, page swipes and the
 * menu-select dialog all end in SelectTab, which records m_nPosition and scrolls the tab strip.
 * Today's calendar response and pushed packets both pass through OnC2SReceivedPacket. Matching
 * notices are appended to m_data, which is kept sorted, and the count in m_textMore is updated.
 */
package cn.zh.news;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsPolicyNotify;
import cn.zh.data.ImsPolicyNotifyComparator;
import cn.zh.everydaylisten.EverydayListenFragment;
import cn.zh.meeting.MeetingMainFragment;
import cn.zh.personal.SetMgr;
import cn.zh.technology.TechnologyRequrieFragment;
import cn.zh.technology.TechnologySupplyFragment;
import cn.zh.view.MainPageMoreDialog;
import cn.zh.view.MenuSelectDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONArray;

public class MainPageActivity extends FragmentActivity implements IHttpRequest {
	private TextView m_textMore = null;
	private TextView m_textMenu1 = null;
	private TextView m_textMenu2 = null;
	private TextView m_textMenu3 = null;
	private TextView m_textMenu4 = null;
	private TextView m_textMenu5 = null;
	private TextView m_textMenu6 = null;
	private TextView m_textMenu7 = null;
	private TextView m_textMenu8 = null;
	private RelativeLayout m_layoutImageArrow = null;
	private HorizontalScrollView m_layoutScroll = null;
	private TextView m_textDivider1 = null;
	private TextView m_textDivider2 = null;
	private TextView m_textDivider3 = null;
	private TextView m_textDivider4 = null;
	private TextView m_textDivider5 = null;
	private TextView m_textDivider6 = null;
	private TextView m_textDivider7 = null;
	private Dialog m_technologyGuideDialog;
	private RelativeLayout m_layoutMore;

	private ViewPager m_viewPager = null;
	private MainFragmentPagerAdapter m_adapter = null;
	private List<Fragment> m_fragmentsList = null;

	private MyApplication m_application = null;
	private RequestQueue m_queue = null;
	/**
	 * Static, so the last loaded order is held at class level; m_nPosition indexes it to pass the
	 * current tab's label to both dialogs.
	 */
	static String[] m_menusList;
	static String m_menus;

	/**
	 * Index of the current tab, written by SelectTab and MoveArrow.
	 */
	private int m_nPosition = 0;

	/**
	 * Today's notices, re-sorted on every insert; its size drives m_textMore, and the same list
	 * object is handed to MainPageMoreDialog.
	 */
	private List<ImsPolicyNotify> m_data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);
		m_layoutMore = (RelativeLayout) findViewById(R.id.layout_more);
		m_textMore = (TextView) findViewById(R.id.text_more);
		m_textMenu1 = (TextView) findViewById(R.id.text_menu1);
		m_textMenu2 = (TextView) findViewById(R.id.text_menu2);
		m_textMenu3 = (TextView) findViewById(R.id.text_menu3);
		m_textMenu4 = (TextView) findViewById(R.id.text_menu4);
		m_textMenu5 = (TextView) findViewById(R.id.text_menu5);
		m_textMenu6 = (TextView) findViewById(R.id.text_menu6);
		m_textMenu7 = (TextView) findViewById(R.id.text_menu7);
		m_textMenu8 = (TextView) findViewById(R.id.text_menu8);
		m_layoutImageArrow = (RelativeLayout) findViewById(R.id.layout_image_arrow);
		m_layoutScroll = (HorizontalScrollView) findViewById(R.id.layout_scrollview);
		m_textDivider1 = (TextView) findViewById(R.id.text_divider1);
		m_textDivider2 = (TextView) findViewById(R.id.text_divider2);
		m_textDivider3 = (TextView) findViewById(R.id.text_divider3);
		m_textDivider4 = (TextView) findViewById(R.id.text_divider4);
		m_textDivider5 = (TextView) findViewById(R.id.text_divider5);
		m_textDivider6 = (TextView) findViewById(R.id.text_divider6);
		m_textDivider7 = (TextView) findViewById(R.id.text_divider7);
		m_viewPager = (ViewPager) findViewById(R.id.vPager);

		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Registers for packets from the shared notifier; onResume registers again, and opening
		// the more dialog unregisters.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		m_data = new ArrayList<ImsPolicyNotify>();
		// Order matters: FragmentList reads m_menusList and InitViewPager reads m_fragmentsList.
		MenusList();
		FragmentList();
		InitViewPager();

		GetPolicyNotifyList();

		// Posted to the UI queue so the first selection runs after onCreate returns and the views
		// are attached.
		m_textMenu2.post(new Runnable() {
			@Override
			public void run() {
				m_viewPager.setCurrentItem(0);
				SelectTab(0);
			}
		});

		// Label n opens page n-1; if the page actually changes, onPageSelected calls SelectTab a
		// second time, which is harmless because SelectTab resets every label first.
		m_textMenu1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(0);
				SelectTab(0);
			}
		});

		m_textMenu2.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(1);
				SelectTab(1);
			}
		});

		m_textMenu3.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(2);
				SelectTab(2);
			}
		});

		m_textMenu4.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(3);
				SelectTab(3);
			}
		});

		m_textMenu5.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(4);
				SelectTab(4);
			}
		});

		m_textMenu6.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(5);
				SelectTab(5);
			}
		});

		m_textMenu7.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(6);
				SelectTab(6);
			}
		});

		m_textMenu8.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				m_viewPager.setCurrentItem(7);
				SelectTab(7);
			}
		});

		m_layoutImageArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The dialog receives the current tab's label. Its SelectType override rebuilds
				// the whole pager from the saved menu order, then jumps to the chosen page and
				// tab.
				MenuSelectDialog m_MenuDialogSelect = new MenuSelectDialog(MainPageActivity.this,
						R.style.myDialogTheme, m_menusList[m_nPosition].trim()) {
					@Override
					public void SelectType(int nViewPager, int nSelectTab) {
						// Pager children are removed before a new adapter with freshly built
						// fragments is installed.
						m_viewPager.removeAllViews();
						MenusList();
						FragmentList();
						InitViewPager();

						m_viewPager.setCurrentItem(nViewPager);
						SelectTab(nSelectTab);
						super.SelectType(nViewPager, nSelectTab);
					}
				};
				m_MenuDialogSelect.show();
				m_MenuDialogSelect.setCanceledOnTouchOutside(true);
				Window m_dialogWindow = m_MenuDialogSelect.getWindow();
				WindowManager.LayoutParams lp = m_dialogWindow.getAttributes();
				lp.alpha = 1.0f;
				// Clearing the dim flag keeps the activity behind the dialog at full brightness.
				m_dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				m_dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
				WindowManager m = getWindowManager();
				Display display = m.getDefaultDisplay();
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The top of the visible frame equals the status bar height.
				int m_nStatusBarHeight = frame.top;
				lp.width = display.getWidth();
				// The dialog height is the screen height minus the status bar minus 48 dp. For
				// example, on a 1920 px screen with a 72 px status bar, if the conversion yields
				// 144 px, the height is 1704 px.
				lp.height = display.getHeight() - m_nStatusBarHeight - CMTool.dip2px(MainPageActivity.this, 48);
				// With TOP|LEFT gravity, y is a pixel offset down from the top edge.
				lp.y = 100;
				m_dialogWindow.setAttributes(lp);
				m_MenuDialogSelect.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			}
		});

		m_layoutMore.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// While the dialog is open, the counter shows a close image with no text.
				m_textMore.setBackgroundResource(R.drawable.image_close);
				m_textMore.setText("");
				// While unregistered, pushed packets no longer reach OnC2SReceivedPacket, so
				// m_data stays fixed while the dialog holds it. SelectType does not register
				// again; only onResume does.
				m_application.m_responseSuccess.RemovePacketNotifyListener(MainPageActivity.this);
				MainPageMoreDialog mainPageMoreDialog = new MainPageMoreDialog(MainPageActivity.this,
						R.style.myDialogTheme, m_data, m_menusList[m_nPosition].trim()) {
					@Override
					public void SelectType() {
						// Restores the counter image and shows the m_data size as text.
						m_textMore.setBackgroundResource(R.drawable.image_calendar_num);
						if (m_data.size() > 0) {
							m_textMore.setText(m_data.size() + "");
						} else {
							m_textMore.setText("0");
						}
						super.SelectType();
					}
				};
				mainPageMoreDialog.show();
				mainPageMoreDialog.setCanceledOnTouchOutside(true);
				Window m_dialogWindow = mainPageMoreDialog.getWindow();
				WindowManager.LayoutParams lp = m_dialogWindow.getAttributes();
				lp.alpha = 1.0f;
				m_dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				m_dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
				WindowManager m = getWindowManager();
				Display display = m.getDefaultDisplay();
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int m_nStatusBarHeight = frame.top;
				lp.width = display.getWidth();
				lp.height = display.getHeight() - m_nStatusBarHeight - CMTool.dip2px(MainPageActivity.this, 48);
				// Same base height as the menu dialog plus 15 px; y is 44 dp less 13 px, e.g. 132
				// − 13 = 119 if 44 dp converts to 132 px.
				lp.height += 15;
				lp.y = CMTool.dip2px(MainPageActivity.this, 44) - 13;
				m_dialogWindow.setAttributes(lp);
			}
		});
	}

	/**
	 * Pages come straight from the list it is given. m_hinted remembers the last fragment that was
	 * told it is visible.
	 */
	private class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private List<Fragment> fragmentsList = null;
		private FragmentManager fm;
		private Fragment m_hinted;

		public MainFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fm = fm;
			this.fragmentsList = fragments;
		}

		@Override
		public int getCount() {
			return this.fragmentsList.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return this.fragmentsList.get(arg0);
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed, so a data-set
			// change recreates all of them.
			return POSITION_NONE;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		// support-v4 r7's adapter tells no page that it is shown; the pages load on this hint. It is
		// given after the page's fragment transaction has been posted, and once per shown page.
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Uses the outer pager's current index, which is valid because the pager count equals
			// fragmentsList.size().
			Fragment shown = fragmentsList.get(m_viewPager.getCurrentItem());
			// Comparing by identity means the hint is given once per change of shown fragment, not
			// on every update pass.
			if (shown != m_hinted) {
				m_hinted = shown;
				shown.setUserVisibleHint(true);
			}
		}
	}

	/**
	 * Only page selection matters; scroll callbacks are ignored.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {
		public void onPageSelected(int arg0) {
			SelectTab(arg0);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {
		}
	}

	/**
	 * Loads the tab order from the "menus" setting. Brackets and spaces are stripped, so a stored
	 * list text like "[a, b]" becomes "a,b". The default is restored and saved when the value is
	 * empty or its length differs from the default's 23 characters (eight two-character labels
	 * plus seven commas). A reordering of the same labels keeps the same length and is kept. The
	 * label lines below index entries 0 to 7.
	 */
	private void MenusList() {
		m_menus = SetMgr.GetString("menus", "").replace("[", "").replace("]", "").replace(" ", "");
		String szMenus = "头条,解读,一听,申报,政策,会议,供应,需求";
		if (m_menus.equals("")) {
			m_menus = szMenus;
			SetMgr.PutString("menus", m_menus);
		} else if (m_menus.length() != szMenus.length()) {
			m_menus = szMenus;
			SetMgr.PutString("menus", m_menus);
		}
		m_menusList = m_menus.split(",");
		m_textMenu1.setText(m_menusList[0].trim());
		m_textMenu2.setText(m_menusList[1].trim());
		m_textMenu3.setText(m_menusList[2].trim());
		m_textMenu4.setText(m_menusList[3].trim());
		m_textMenu5.setText(m_menusList[4].trim());
		m_textMenu6.setText(m_menusList[5].trim());
		m_textMenu7.setText(m_menusList[6].trim());
		m_textMenu8.setText(m_menusList[7].trim());
	}

	/**
	 * Creates one new instance of each page, then appends them in menu order. A label matching
	 * none of the eight is skipped, so the list can be shorter than the label row.
	 */
	private void FragmentList() {
		m_fragmentsList = new ArrayList<Fragment>();
		Fragment focusFragment = new NewsFocusFragment();
		Fragment declareFragment = new NewsDeclareFragment();
		Fragment policyFragment = new NewsPolicyFragment();
		Fragment technicalSupplyFragment = new TechnologySupplyFragment();
		Fragment technicalRequireFragment = new TechnologyRequrieFragment();
		Fragment meetingMainFragment = new MeetingMainFragment();
		Fragment interpretationFragment = new NewsInterpretationFragment();
		Fragment everydayListenFragment = new EverydayListenFragment();
		for (String menus : m_menusList) {
			String szMenu = menus.trim();
			if (szMenu.equals("头条")) {
				m_fragmentsList.add(focusFragment);
			} else if (szMenu.equals("申报")) {
				m_fragmentsList.add(declareFragment);
			} else if (szMenu.equals("政策")) {
				m_fragmentsList.add(policyFragment);
			} else if (szMenu.equals("供应")) {
				m_fragmentsList.add(technicalSupplyFragment);
			} else if (szMenu.equals("需求")) {
				m_fragmentsList.add(technicalRequireFragment);
			} else if (szMenu.equals("会议")) {
				m_fragmentsList.add(meetingMainFragment);
			} else if (szMenu.equals("解读")) {
				m_fragmentsList.add(interpretationFragment);
			} else if (szMenu.equals("一听")) {
				m_fragmentsList.add(everydayListenFragment);
			}
		}
	}

	/**
	 * Each call installs a new adapter on the support fragment manager and a new page listener.
	 */
	private void InitViewPager() {
		m_adapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), m_fragmentsList);
		m_viewPager.setAdapter(m_adapter);
		m_viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Positions 0 and 1 scroll the strip to its start. From 2 on, the strip scrolls to the left
	 * edge of divider n-1; for example, position 4 scrolls to m_textDivider3. Any other value
	 * leaves the scroll unchanged.
	 */
	private void MoveArrow(int nPosition) {
		m_nPosition = nPosition;
		if (nPosition == 0) {
			m_layoutScroll.scrollTo(0, 0);
		} else if (nPosition == 1) {
			m_layoutScroll.scrollTo(0, 0);
		} else if (nPosition == 2) {
			m_layoutScroll.scrollTo(m_textDivider1.getLeft(), 0);
		} else if (nPosition == 3) {
			m_layoutScroll.scrollTo(m_textDivider2.getLeft(), 0);
		} else if (nPosition == 4) {
			m_layoutScroll.scrollTo(m_textDivider3.getLeft(), 0);
		} else if (nPosition == 5) {
			m_layoutScroll.scrollTo(m_textDivider4.getLeft(), 0);
		} else if (nPosition == 6) {
			m_layoutScroll.scrollTo(m_textDivider5.getLeft(), 0);
		} else if (nPosition == 7) {
			m_layoutScroll.scrollTo(m_textDivider6.getLeft(), 0);
		} else if (nPosition == 8) {
			m_layoutScroll.scrollTo(m_textDivider7.getLeft(), 0);
		}
	}

	/**
	 * Every label is reset to unselected at 16 sp, then only the chosen one is marked selected at
	 * 20 sp. A value outside 0 to 7 leaves no label selected.
	 */
	private void SelectTab(int tab_postion) {
		m_textMenu1.setSelected(false);
		m_textMenu2.setSelected(false);
		m_textMenu3.setSelected(false);
		m_textMenu4.setSelected(false);
		m_textMenu5.setSelected(false);
		m_textMenu6.setSelected(false);
		m_textMenu7.setSelected(false);
		m_textMenu8.setSelected(false);

		m_textMenu1.setTextSize(16f);
		m_textMenu2.setTextSize(16f);
		m_textMenu3.setTextSize(16f);
		m_textMenu4.setTextSize(16f);
		m_textMenu5.setTextSize(16f);
		m_textMenu6.setTextSize(16f);
		m_textMenu7.setTextSize(16f);
		m_textMenu8.setTextSize(16f);

		m_nPosition = tab_postion;
		MoveArrow(tab_postion);
		if (tab_postion == 0) {
			m_textMenu1.setSelected(true);
			m_textMenu1.setTextSize(20f);
		} else if (tab_postion == 1) {
			m_textMenu2.setSelected(true);
			m_textMenu2.setTextSize(20f);
		} else if (tab_postion == 2) {
			m_textMenu3.setSelected(true);
			m_textMenu3.setTextSize(20f);
		} else if (tab_postion == 3) {
			m_textMenu4.setSelected(true);
			m_textMenu4.setTextSize(20f);
		} else if (tab_postion == 4) {
			m_textMenu5.setSelected(true);
			m_textMenu5.setTextSize(20f);
		} else if (tab_postion == 5) {
			m_textMenu6.setSelected(true);
			m_textMenu6.setTextSize(20f);
		} else if (tab_postion == 6) {
			m_textMenu7.setSelected(true);
			m_textMenu7.setTextSize(20f);
		} else if (tab_postion == 7) {
			m_textMenu8.setSelected(true);
			m_textMenu8.setTextSize(20f);
		}
	}

	/**
	 * Asks for the calendar between the start and end of today's local date, in seconds. The tag
	 * lets onPause cancel the request; it is issued only from onCreate.
	 */
	private void GetPolicyNotifyList() {
		LocalDate localDate = LocalDate.now();
		int nYear = localDate.getYear();
		int nMonth = localDate.getMonthOfYear();
		int nDay = localDate.getDayOfMonth();
		long m_ulStartTime = getTodayStart(nYear, nMonth, nDay);
		long m_ulEndTime = getTodayEnd(nYear, nMonth, nDay);

		JsonArrayRequest request = m_application.m_responseSuccess.GetCalendarData(m_ulStartTime, m_ulEndTime);
		request.setTag("calendarmore");
		this.m_queue.add(request);
	}

	/*
	 * 获取指定日期的开始时间的秒数
	 */
	public static long getTodayStart(int year, int month, int day) {
		long startDate = 0;
		String dateString = year + "-" + month + "-" + day + " " + "00" + ":" + "00" + ":" + "00";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(dateString);
			startDate = date.getTime() / 1000;
		} catch (ParseException ex) {
			System.out.println(ex.getMessage());
		}
		return startDate;
	}

	/*
	 * 获取指定日期的结束时间的秒数
	 */
	public static long getTodayEnd(int year, int month, int day) {
		long endDate = 0;
		String dateString = year + "-" + month + "-" + day + " " + "23" + ":" + "59" + ":" + "59";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(dateString);
			endDate = date.getTime() / 1000;
		} catch (ParseException ex) {
			System.out.println(ex.getMessage());
		}
		return endDate;
	}

	/**
	 * Only packets with both the XNS_IM namespace and the FETCH_POLICY_NOTICE command are handled;
	 * all others are dropped.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_POLICY_NOTICE")) {
			OnFetchPolicyNoticeList(InCmdPacket);
		}
	}

	private void OnFetchPolicyNoticeList(CmdPacket InCmdPacket) {
		ImsPolicyNotify imsPolicyNotify = new ImsPolicyNotify();
		// The packet's fields are copied into a new notice, which is appended and the whole list
		// re-sorted before the count text is refreshed.
		m_application.m_IMCImpl.PopCmdPacketToImsPolicyNotify(InCmdPacket, imsPolicyNotify);
		m_data.add(imsPolicyNotify);
		ImsPolicyNotifyComparator imsPolicyNotifyComparator = new ImsPolicyNotifyComparator();
		Collections.sort(m_data, imsPolicyNotifyComparator);
		if (m_data.size() > 0) {
			m_textMore.setText(m_data.size() + "");
		} else {
			m_textMore.setText("0");
		}
	}

	@Override
	protected void onResume() {
		// Registering again restores packet delivery after the more dialog removed it.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cancels the pending calendar request; it is not reissued on resume.
		m_queue.cancelAll("calendarmore");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		super.onDestroy();
	}

	/**
	 * Each array element is read as text and routed as a packet along the same path as pushed
	 * ones. A failure on one element is swallowed, and the loop goes on with the rest.
	 */
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String obj = jsonArray.getString(i);
				CmdPacket Cmd = new CmdPacket();
				Cmd.SetString(obj);
				OnC2SReceivedPacket(Cmd);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Errors leave m_data and the counter unchanged.
	 */
	public void OnHttpRequestError(String szErrorMsg) {

	}
}
