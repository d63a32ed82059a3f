/*
 * Shows the signed-in user's personal page: avatar, nickname and presence status, counters for
 * notices, meeting tickets and favourites, and entries that open feature screens. Data arrives two
 * ways. Server packets come through OnC2SReceivedPacket. HTTP JSON arrays are handled by
 * OnHttpRequestSuccess, which wraps each string element in a CmdPacket and sends it through the
 * same dispatcher. onResume resets the optional plan and car rows, and when logged in refreshes
 * the header and sends the two count requests; onDestroy unregisters both listeners and cancels
 * those requests by tag. Most entries need a login and otherwise open the Login screen with extra
 * "mark" set to "login".
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.calendar.CalendarActivity;
import cn.zh.contact.UserHeaderView;
import cn.zh.data.ImsDepartItem;
import cn.zh.data.ImsSysMsgItem;
import cn.zh.data.ImsUserInfo;
import cn.zh.main.Login;
import cn.zh.meeting.MeetingTicketActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.zxing.WriterException;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

public class PersonalCenterActivity extends BaseActivity implements IPacketNotify,OnClickListener,IHttpRequest {

	private RelativeLayout m_layoutFile;
	private RelativeLayout m_layoutSendNotice;
	/**
	 * The plan and car-management rows each have a separate separator line view, and every
	 * visibility change toggles the row and its line together.
	 */
	private RelativeLayout m_layoutPlan;
	private LinearLayout m_layoutPlanLine;
	private RelativeLayout m_layoutCarManage;
	private LinearLayout m_layoutCarManageLine;
	private RelativeLayout m_layoutCalendar;
	private RelativeLayout m_layoutWealth;
	private RelativeLayout m_layoutVote;
	private RelativeLayout m_layoutSet;
	private UserHeaderView m_headerView;
	private TextView m_textUserName;
	private TextView m_statusText;
	private ImageView m_imageStatus;
	private TextView m_textUpdate;
	private TextView m_textNoticeCount;
	private TextView m_textTicketCount;
	private TextView m_textFavouriteCount;
	private LinearLayout m_layoutNotice;
	private LinearLayout m_layoutFavourite;
	private LinearLayout m_layoutMeeting;
	

	/**
	 * Snapshot of the local user, reloaded from the application by UpdateUserInfo and by the scan
	 * click before use; it can be null when no local user info exists.
	 */
	private ImsUserInfo m_userInfo;

	/**
	 * Shared application object that holds login state, the session id, the department and IM
	 * managers and the listener lists this page joins.
	 */
	private MyApplication m_app;

	
	private ImageView m_imageScan;
	/**
	 * These file constants are built once when the class loads, from the external storage
	 * directory plus the app picture folder; none of them is read by the methods here.
	 */
	public static final String IMAGE_PATH = CMTool.PIC_DIR;

	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	/**
	 * Shared Volley queue taken from the application; requests added to it carry string tags so
	 * onDestroy can cancel them.
	 */
	private RequestQueue m_queue;
	
	
	
	/**
	 * Binds every view first, then registers listeners and click handlers; the handlers read
	 * m_app, so it must be set before any click can happen.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_personal_center);
		// The view ids must exist in activity_personal_center, otherwise the casts or the later
		// setOnClickListener calls fail.
		m_headerView = (UserHeaderView) findViewById(R.id.view_header);
		m_textUserName = (TextView) findViewById(R.id.text_username);
		m_statusText = (TextView)findViewById(R.id.set_status_text);
		m_textUpdate = (TextView) findViewById(R.id.text_update);
		m_textNoticeCount = (TextView) findViewById(R.id.text_notice_count);
		m_textTicketCount = (TextView) findViewById(R.id.text_meeting_count);
		m_textFavouriteCount = (TextView) findViewById(R.id.text_favourite_count);

		m_layoutFile = (RelativeLayout) findViewById(R.id.layout_file);
		m_layoutSendNotice = (RelativeLayout) findViewById(R.id.layout_send_notice);
		m_layoutPlan = (RelativeLayout) findViewById(R.id.layout_plan);
		m_layoutVote = (RelativeLayout) findViewById(R.id.layout_vote);
		m_layoutCarManage = (RelativeLayout) findViewById(R.id.layout_carmanage);
		m_layoutCalendar = (RelativeLayout) findViewById(R.id.layout_calendar);
		m_layoutWealth = (RelativeLayout) findViewById(R.id.layout_wealth);
		m_layoutSet = (RelativeLayout) findViewById(R.id.layout_set);
		m_layoutPlanLine = (LinearLayout) findViewById(R.id.layout_plan_line);
		m_layoutCarManageLine = (LinearLayout) findViewById(R.id.layout_carmanage_line);
		m_layoutNotice = (LinearLayout) findViewById(R.id.personal_notice);
		m_layoutFavourite = (LinearLayout) findViewById(R.id.personal_favourite);
		m_layoutMeeting = (LinearLayout) findViewById(R.id.personal_meeting);
		
		m_imageScan = (ImageView) findViewById(R.id.image_scan);
		m_imageStatus = (ImageView)findViewById(R.id.image_status);

		m_app = (MyApplication) getApplication();
		// Registered with two listener lists, the application's packet list and m_responseSuccess;
		// onDestroy removes the activity from both.
		m_app.AddPacketNotifyListener(this);
		
		m_queue = m_app.getmRequestQueue();
		
		m_app.m_responseSuccess.AddPacketNotifyListener(this);

		// These three counter tiles share the activity's own onClick, which tells them apart by
		// view id.
		m_layoutNotice.setOnClickListener(this);
		m_layoutFavourite.setOnClickListener(this);
		m_layoutMeeting.setOnClickListener(this);

		// Navigation goes through getParent(), so this activity is expected to run embedded in a
		// parent activity that starts the next screen and plays the slide animation.
		m_headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									SetUserInfoActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}
			}
		});
		
		m_textUserName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									SetUserInfoActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}
			}
		});
		
		

		// Same login gate as the header: a logged-in user gets the wealth screen, anyone else the
		// Login screen.
		m_layoutWealth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									MyWealthActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}

			}
		});
		


		// The calendar is the one entry here with no login check.
		m_layoutCalendar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								CalendarActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);

			}
		});

		m_layoutFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									FileHelperActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}

			}
		});

		m_layoutSendNotice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									SendMsgListActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}

			}
		});

		m_layoutPlan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									PlanActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}

			}
		});

		m_layoutVote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									VoteActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}

			}
		});

		m_layoutCarManage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									CarListActivity.class));
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}

			}
		});

		
		// Settings is started from this activity rather than the parent, with request code 20, so
		// its result comes back to onActivityResult here.
		m_layoutSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalCenterActivity.this,
						SetSystemActivity.class);
				startActivityForResult(intent, 20);
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		
		// Builds a business-card dialog with the user's avatar, nickname, user name and a QR code.
		m_imageScan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View viewScan = LayoutInflater.from(PersonalCenterActivity.this)
						.inflate(R.layout.scan_dialog, null);
				
				ImageView imageView = (ImageView) viewScan.findViewById(R.id.image_scan);
				UserHeaderView userHeaderView = (UserHeaderView) viewScan.findViewById(R.id.view_header);
				
				TextView textNickName = (TextView) viewScan.findViewById(R.id.text_username);
				TextView textUserName = (TextView) viewScan.findViewById(R.id.text_user_name);
				// Reloads the local user; if there is none the handler returns before any dialog
				// is built.
				m_userInfo = m_app.GetLocalUserInfo();
				if (m_userInfo != null) {
					userHeaderView.setHeader(m_userInfo.m_ulUserHeader);
					// A header photo id above zero replaces the header icon that was just set,
					// drawn at scale 1.5.
					if (m_userInfo.m_ulHeaderPhoto > 0) {
						userHeaderView.setHeader(m_app, m_userInfo,1.5f);
					}
					textNickName.setText(m_userInfo.m_szNickName);
					textUserName.setText(m_userInfo.m_szUserName);
				} else {
					return;
				}
				
				

				// Reuse the cached QR code bitmap if present, otherwise generate and save it
				String config = String.format(CMTool.PIC_DIR+"/%s/%s-%s.bmp",
						"user", m_userInfo.m_ulUserID,"scan");
				// The path has the form PIC_DIR/user/<id>-scan.bmp; for user id 1024 that is
				// PIC_DIR + "/user/1024-scan.bmp".
				File file = new File(config);
				if(file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(config);
					imageView.setImageBitmap(bitmap);
				}
				else {
				 try {
						// On first use the code is generated, saved under the user id so the
						// branch above finds it next time, and then shown.
						Bitmap bitmap = CMTool.Create2DCode(PersonalCenterActivity.this,"http://app.example/?userid="+m_userInfo.m_ulUserID);
						CMTool.saveUserBitmap(bitmap, m_userInfo.m_ulUserID);
						imageView.setImageBitmap(bitmap);
					} catch (WriterException e) {
						e.printStackTrace();
					}
				}
				
				Dialog cardDLG = new AlertDialog.Builder(PersonalCenterActivity.this)
						.create();
				// The custom view is set after show() because AlertDialog installs its own layout
				// when first shown, which would replace a view set earlier.
				cardDLG.show();
				cardDLG.getWindow().setContentView(viewScan);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The optional rows are hidden first so that after a logout, or for another department,
		// they do not stay visible from an earlier visit.
		m_layoutPlan.setVisibility(View.GONE);
		m_layoutCarManage.setVisibility(View.GONE);
		m_layoutPlanLine.setVisibility(View.GONE);
		m_layoutCarManageLine.setVisibility(View.GONE);
		
		if (m_app.IsLogin()) {
			UpdateUserInfo();
			GetMeetingTicketCount();
			GetFavouriteCount();
			// Plan and car management are only shown for root department 518
			List<ImsDepartItem> listOfItems = m_app.m_DepartMgrImpl.GetImsDepartItem();
			// Guards against a department list that is missing or not loaded yet; in that case the
			// rows stay hidden until OnDepartItem runs.
			if (listOfItems != null && !listOfItems.isEmpty()) {
				ImsDepartItem rootItem = listOfItems.get(0);
				if (rootItem != null && rootItem.m_ulDepartID == 518) {
					m_layoutPlan.setVisibility(View.VISIBLE);
					m_layoutCarManage.setVisibility(View.VISIBLE);
					m_layoutPlanLine.setVisibility(View.VISIBLE);
					m_layoutCarManageLine.setVisibility(View.VISIBLE);
				}
			}
			// The QR card button is only offered while logged in, because the scan dialog needs
			// the local user info.
			m_imageScan.setVisibility(View.VISIBLE);
		}
		else {
			m_imageScan.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The request is built by m_responseSuccess from the current session id; the "favoritecount"
	 * tag matches the cancelAll in onDestroy.
	 */
	private void GetFavouriteCount() {
		JsonArrayRequest request = m_app.m_responseSuccess.GetFavouriteCount(m_app.m_szSessionId);
		request.setTag("favoritecount");
		m_queue.add(request);
	}
	
	/**
	 * Same pattern as GetFavouriteCount, tagged "meetingcount" for cancellation.
	 */
	private void GetMeetingTicketCount() {
		JsonArrayRequest request = m_app.m_responseSuccess.GetMeetingCount(m_app.m_szSessionId);
		request.setTag("meetingcount");
		m_queue.add(request);
	}
	
	
	/**
	 * Dispatches by namespace, then command; unknown namespaces or commands are ignored. HTTP
	 * results reach this method too, through OnHttpRequestSuccess.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_DEPART")) {
			if (szCmd.equals("DEPART_ITEM")) {
				OnDepartItem(InCmdPacket);
			}
		} else if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("SET_USERINFO")) {
				OnSetUserInfo(InCmdPacket);
			} else if (szCmd.equals("SET_PICTURE")) {
				// Only the header icon index from the "userheader" attribute is applied; the name
				// and status are not touched.
				long ulUserHeader = InCmdPacket.GetAttribUL("userheader");
				m_headerView.setHeader(ulUserHeader);
			} else if (szCmd.equals("UPDATE_USER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			} else if (szCmd.equals("FETCH_NEW_SYSMSG")) {
				OnFetchNewSysMsg(InCmdPacket);
			} else if(szCmd.equals("FETCH_FAVORITE_COUNT")) {
				OnFetchFavouriteCount(InCmdPacket);
			} else if(szCmd.equals("FETCH_MEETING_TICKET_COUNT")) {
				OnFetchMeetingTicketCount(InCmdPacket);
			}

		}
	}
	/**
	 * The "count" attribute is shown as received, with no cap; the notice counter is the one that
	 * is capped at 99.
	 */
	private void OnFetchMeetingTicketCount(CmdPacket inCmdPacket) {
		String strCount = inCmdPacket.GetAttrib("count");
		m_textTicketCount.setText(strCount);
	}

	private void OnFetchFavouriteCount(CmdPacket inCmdPacket) {
		String strCount = inCmdPacket.GetAttrib("count");
		m_textFavouriteCount.setText(strCount);
	}

	/**
	 * The count comes from the IM manager's system-message item, not from the packet. Unlike
	 * UpdateUserInfo it has no cap: 150 shows "150" here, while UpdateUserInfo shows "99".
	 */
	private void OnFetchNewSysMsg(CmdPacket InCmdPacket) {
		ImsSysMsgItem imsSysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		if (imsSysMsgItem.m_nMsgCount > 0) {
			m_textNoticeCount.setText(imsSysMsgItem.m_nMsgCount + "");
		}
		else {
			m_textNoticeCount.setText("0");
		}
	}

	/**
	 * The packet is decoded into a fresh object only to compare its user id; the refresh itself
	 * reads the application's stored local user info.
	 */
	private void OnSetUserInfo(CmdPacket InCmdPacket) {
		ImsUserInfo imsUserInfo = new ImsUserInfo();
		m_app.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket, imsUserInfo);
		if (imsUserInfo.m_ulUserID == m_app.GetLocalUserID()) {
			UpdateUserInfo();
		}
	}

	/**
	 * Refreshes the header and the notice counter from application state.
	 */
	private void UpdateUserInfo() {
		
		m_userInfo = m_app.GetLocalUserInfo();

		if (m_userInfo != null) {
			m_headerView.setHeader(m_userInfo.m_ulUserHeader);
			// A header photo id above zero overrides the icon set on the line before.
			if (m_userInfo.m_ulHeaderPhoto > 0) {
				m_headerView.setHeader(m_app, m_userInfo,1.5f);
			}
			m_textUserName.setText(m_userInfo.m_szNickName);
			SetUserStatus(m_userInfo.m_usStatus);
		}
		ImsSysMsgItem imsSysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		// Counts over 99 are capped: 120 shows "99", 5 shows "5", and zero or a negative count
		// shows "0". The counter is made visible here but never hidden.
		if (imsSysMsgItem.m_nMsgCount > 0) {
			m_textNoticeCount.setVisibility(View.VISIBLE);
			if (imsSysMsgItem.m_nMsgCount > 99) {
				m_textNoticeCount.setText("99");
			} else {
				m_textNoticeCount.setText(imsSysMsgItem.m_nMsgCount + "");
			}
		} else {
			m_textNoticeCount.setText("0");
		}

	}
	/**
	 * Maps status codes 0 to 4 to a label and an icon. Codes 0 and 3 share the leave icon. Any
	 * other value leaves the previous text and icon unchanged.
	 */
	private void SetUserStatus(short usStatus) {
		switch (usStatus) {
		case 0:
			m_statusText.setText("离线");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_leave);
			break;
		case 1:
			m_statusText.setText("在线");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_online);
			break;
		case 2:
			m_statusText.setText("忙碌");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_busy);
			break;
		case 3:
			m_statusText.setText("离开");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_leave);
			break;
		case 4:
			m_statusText.setText("隐身");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_hide);
			break;
		default:
			break;

		}
	}
	/**
	 * Shows the plan and car rows when the first department in the list has id 518. It never hides
	 * them; hiding happens only in onResume.
	 */
	private void OnDepartItem(CmdPacket inCmdPacket) {
		MyApplication app = (MyApplication) getApplication();
		List<ImsDepartItem> listOfItems = app.m_DepartMgrImpl.GetImsDepartItem();
		ImsDepartItem rootItem = listOfItems.get(0);
		if (rootItem.m_ulDepartID == 518) {
			m_layoutPlan.setVisibility(View.VISIBLE);
			m_layoutPlanLine.setVisibility(View.VISIBLE);
			m_layoutCarManage.setVisibility(View.VISIBLE);
			m_layoutCarManageLine.setVisibility(View.VISIBLE);
		}
		
		
	}

	/**
	 * Undoes the onCreate registration and drops any count requests still pending, so no callback
	 * reaches a destroyed activity.
	 */
	protected void onDestroy() {
		super.onDestroy();

		MyApplication app = (MyApplication) getApplication();
		app.RemovePacketNotifyListener(this);
		m_queue.cancelAll("meetingcount");
		m_queue.cancelAll("favoritecount");
		app.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	/**
	 * Handles the notice, meeting-ticket and favourite tiles, applying the same login gate as the
	 * other entries.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.personal_notice:
			if (m_app.IsLogin()) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								SysMsgListActivity.class));
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);

			} else {
				Intent intent = new Intent(PersonalCenterActivity.this,
						Login.class);
				intent.putExtra("mark", "login");
				getParent().startActivity(intent);
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);

			}
			break;
		case R.id.personal_meeting:
			if (m_app.IsLogin()) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								MeetingTicketActivity.class));
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);

			} else {
				Intent intent = new Intent(PersonalCenterActivity.this,
						Login.class);
				intent.putExtra("mark", "login");
				getParent().startActivity(intent);
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);

			}
			break;
			case R.id.personal_favourite:
			if (m_app.IsLogin()) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								FavoriteHistoryActivity.class));
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
				
			} else {
				Intent intent = new Intent(PersonalCenterActivity.this,
						Login.class);
				intent.putExtra("mark", "login");
				getParent().startActivity(intent);
				getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);
				
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Status packets can come from any user; the page is refreshed only when the sender id equals
	 * the local user id.
	 */
	private void OnUpdateUserStatus(CmdPacket InCmdPacket) {
		long ulUserID = InCmdPacket.GetFromUID();// 更新用户的状态，信息里面带有用户编号
		if (ulUserID == m_app.GetLocalUserID()) {
			UpdateUserInfo();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuild the page when the settings screen returns 100
		if (resultCode == 100) {
			onCreate(null);
		}
		
	}

	/**
	 * Each array element is read as a string, parsed into a CmdPacket and dispatched as if it came
	 * from the server. An element that throws is skipped and the loop continues; an empty array
	 * does nothing.
	 */
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String str = jsonArray.getString(i);
				CmdPacket packet = new CmdPacket();
				packet.SetString(str);
				OnC2SReceivedPacket(packet);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Errors have no effect on the page, so the counters keep whatever values they had before.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}
	


}
