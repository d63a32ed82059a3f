/*
 * Shows the signed-in user's news-alert subscriptions above a list of recommended subscriptions,
 * and lets the user open, delete or add them. onCreateView builds the views and registers for
 * server responses. onResume then picks the data: when logged in it uses the subscription list
 * held by m_IMCImpl and asks the server for more if that list is empty; when logged out it shows
 * the login prompt. Every request goes through the shared Volley queue under a tag that onDestroy
 * cancels. Responses arrive in OnHttpRequestSuccess as JSON arrays of command strings, each turned
 * into a CmdPacket and dispatched by command name. The handlers edit m_newsAlertList or
 * m_recommendNewsList, which the two adapters read directly, so each edit needs
 * notifyDataSetChanged and a height recalculation to show.
 */
package cn.zh.subscribe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNewsAlert;
import cn.zh.data.ImsNewsAlertMark;
import cn.zh.main.Login;
import cn.zh.view.ListViewUtil;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * The fragment is added to m_responseSuccess's packet listeners in onCreateView and removed in
 * onDestroy. Its handlers can therefore run whenever a reply is delivered in between, including
 * while the fragment is paused.
 */
public class SubscribeNewsListFragment extends Fragment implements IHttpRequest {

	private ListView m_listSubscribeNews = null;
	private ListView m_listSubscribeRecommend = null;
	private Button m_btnBack = null;
	private Button m_btnAdd = null;
	private Button m_btnLogin = null;
	private LinearLayout m_layoutUnlogin = null;

	/**
	 * Adapter over m_newsAlertList; SetSubscribeNews replaces it on every onResume.
	 */
	private MyNewsAlertViewAdapter m_adapter;
	private MyRecommendAlertViewAdapter m_adapterRecommend;

	/**
	 * Holds the subscriptions shown in the upper list. When logged in, it is the reference
	 * returned by m_IMCImpl.GetNewsAlertMark() at the last onResume, so handlers that edit it edit
	 * that returned list. When logged out, it is a fresh empty list.
	 */
	private List<ImsNewsAlertMark> m_newsAlertList;

	/**
	 * Recommended subscriptions, cleared before each refetch and then filled with one entry per
	 * RECOMMEND_NEWS_ALERT packet.
	 */
	private List<ImsNewsAlert> m_recommendNewsList;

	private RequestQueue m_queue;
	private MyApplication m_application;

	/**
	 * Refresh-time text, stamped with the current time by SetSubscribeNews using the prefix and
	 * pattern given there.
	 */
	private String m_szTime;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Each list below gets a header row, so adapter position p appears at list position p + 1;
		// the click handlers subtract 1 to undo this.
		View view = inflater.inflate(R.layout.activity_subscribe_list, null);

		m_btnBack = (Button) view.findViewById(R.id.button_back);
		m_btnAdd = (Button) view.findViewById(R.id.button_add);
		m_listSubscribeNews = (ListView) view.findViewById(R.id.list_subscribe);
		m_listSubscribeRecommend = (ListView) view
				.findViewById(R.id.list_subscribe_recommend);
		m_layoutUnlogin = (LinearLayout) view.findViewById(R.id.layout_unlogin);
		m_btnLogin = (Button) view.findViewById(R.id.button_login);

		// The list is created once here rather than in onResume, so the recommendation adapter and
		// the response handlers share one list object for the fragment's whole life.
		m_recommendNewsList = new ArrayList<ImsNewsAlert>();

		m_application = (MyApplication) getActivity().getApplication();

		m_queue = m_application.getmRequestQueue();
		// Registration must come before any request is queued, or the replies would not reach
		// OnHttpRequestSuccess.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		View viewHeader = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_subscribe_header, null);
		((TextView) viewHeader.findViewById(R.id.text_subscribe_name))
				.setText("我的订阅");

		m_listSubscribeNews.addHeaderView(viewHeader);

		View viewRecommend = LayoutInflater.from(getActivity()).inflate(
				R.layout.list_subscribe_header, null);
		((TextView) viewRecommend.findViewById(R.id.text_subscribe_name))
				.setText("推荐订阅");

		m_listSubscribeRecommend.addHeaderView(viewRecommend);

		m_adapterRecommend = new MyRecommendAlertViewAdapter();
		m_listSubscribeRecommend.setAdapter(m_adapterRecommend);
		// The height is recomputed after every later change to the recommendation data, so the
		// list's height follows its row count.
		ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeRecommend);

		m_btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), Login.class);
				intent.putExtra("mark", "login");
				startActivity(intent);
				// The transition is applied on the parent activity, so this fragment must sit in
				// an activity that is embedded in a parent; otherwise getParent() returns null.
				getActivity().getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);

			}
		});

		return view;

	}

	/**
	 * Chooses what the upper list shows, based on the login state at each resume, and starts
	 * whatever server requests that view needs.
	 */
	@Override
	public void onResume() {
		if (m_application.IsLogin()) {
			// An empty cached list triggers a server fetch. Its NEWS_ALERT packets fill the list
			// through OnNewsAlert, and FETCH_NEWS_ALERT_END redraws it.
			m_newsAlertList = m_application.m_IMCImpl.GetNewsAlertMark();
			m_layoutUnlogin.setVisibility(View.GONE);
			m_listSubscribeNews.setVisibility(View.VISIBLE);
			SetSubscribeNews();

			if (m_newsAlertList.size() == 0) {
				GetMyNewsAlert();
			}

			// Also restarts the recommendation fetch; each recommendation is checked against the
			// subscriptions as it arrives.
			RefreshSubscribeNewsList();

		} else {
			m_layoutUnlogin.setVisibility(View.VISIBLE);
			m_listSubscribeNews.setVisibility(View.GONE);
			// A new empty list keeps the adapter's count at zero while logged out, without
			// touching the list cached in m_IMCImpl.
			m_newsAlertList = new ArrayList<ImsNewsAlertMark>();
			SetSubscribeNews();

			// Clearing first makes the incoming reply replace the old recommendations instead of
			// appending to them.
			m_recommendNewsList.clear();

			if (m_recommendNewsList.size() == 0) {
				GetNewsRecommend();
			}
		}

		super.onResume();
	}

	/**
	 * Creates a fresh adapter and rebinds every click handler. Because it runs on each onResume,
	 * the listeners are replaced each time rather than stacked.
	 */
	private void SetSubscribeNews() {

		m_adapter = new MyNewsAlertViewAdapter();

		SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());

		m_szTime = formatter.format(curDate);

		m_listSubscribeNews.setAdapter(m_adapter);

		ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeNews);

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().finish();
				getActivity().getParent().overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}

		});

		m_btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Login is checked again at click time, since the state can change after onResume.
				Intent intent = m_application.IsLogin() ? new Intent(getActivity(), SubscribeNewsActivity.class)
						: new Intent(getActivity(), Login.class).putExtra("mark", "login");
				getActivity().startActivity(intent);
				getActivity().getParent().overridePendingTransition(
						R.anim.in_from_right, R.anim.out_to_left);

			}
		});

		m_listSubscribeNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// position 0 is the header view
				if (arg2 != 0) {
					ImsNewsAlertMark imsSub = (ImsNewsAlertMark) m_adapter
							.getItem(arg2 - 1);

					Intent intent = new Intent(getActivity(),
							SubscribeNewsListActivity.class);
					intent.putExtra("alertid", imsSub.m_imsNewsAlert.m_ulAlertID);
					intent.putExtra("place", imsSub.m_imsNewsAlert.m_strPlace);
					intent.putExtra("department",
							imsSub.m_imsNewsAlert.m_strDepartment);
					intent.putExtra("province",
							imsSub.m_imsNewsAlert.m_strProvince);
					intent.putExtra("city", imsSub.m_imsNewsAlert.m_strCity);
					intent.putExtra("district",
							imsSub.m_imsNewsAlert.m_strDistrict);
					intent.putExtra("type", imsSub.m_imsNewsAlert.m_strType);
					intent.putExtra("matchnum", imsSub.m_imsNewsAlert.m_ulMatchNum);
					intent.putExtra("title", "政策订阅");

					// Opening an alert that has unseen matches sets its count to zero in two
					// places: in the first entry of m_newsAlertList with the same id, and through
					// m_IMCImpl. As a result, the highlight and the count badge are gone when the
					// list is redrawn.
					if (imsSub.m_imsNewsAlert.m_ulMatchNum > 0) {
						for (ImsNewsAlertMark item : m_newsAlertList) {
							if (item.m_imsNewsAlert.m_ulAlertID == imsSub.m_imsNewsAlert.m_ulAlertID) {
								item.m_imsNewsAlert.m_ulMatchNum = 0;
								break;
							}
						}

						m_application.m_IMCImpl.UpdateNewsAlertMatchNum(imsSub.m_imsNewsAlert.m_ulAlertID);
					}

					getActivity().startActivity(intent);
					getActivity().getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}
			}
		});

		m_listSubscribeNews.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {

				// The header at position 0 is skipped. The dialog looks up the entry only when
				// confirmed, at position arg2 - 1, so the list must not change between the long
				// press and the confirmation. Returning true consumes the press, so no item click
				// follows it.
				if (arg2 != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());

					builder.setTitle("删除订阅");
					builder.setMessage("删除该条订阅？");

					builder.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									long ulAlertID = m_newsAlertList.get(
											arg2 - 1).m_imsNewsAlert.m_ulAlertID;
									// This only sends the request; the row disappears when the
									// NEWS_ALERT_DELETE reply reaches OnDeleteNewsAlert.
									DeleteNewsAlert(ulAlertID);

								}
							});

					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}

				return true;
			}
		});

		m_listSubscribeRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				if (arg2 != 0) {
					ImsNewsAlert imsSub = (ImsNewsAlert) m_adapterRecommend
							.getItem(arg2 - 1);

					Intent intent = new Intent(getActivity(),
							SubscribeNewsListActivity.class);
					intent.putExtra("alertid", imsSub.m_ulAlertID);
					intent.putExtra("place", imsSub.m_strPlace);
					intent.putExtra("department", imsSub.m_strDepartment);
					intent.putExtra("province", imsSub.m_strProvince);
					intent.putExtra("city", imsSub.m_strCity);
					intent.putExtra("district", imsSub.m_strDistrict);
					intent.putExtra("type", imsSub.m_strType);
					intent.putExtra("matchnum", imsSub.m_ulMatchNum);
					intent.putExtra("title", "政策订阅");
					// Only recommended entries carry this extra; entries opened from the user's
					// own subscriptions leave it out.
					intent.putExtra("subscribetype", "recommend");

					getActivity().startActivity(intent);
					getActivity().getParent().overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);

				}
			}
		});

	}

	/**
	 * Sends the session id so the server returns this user's subscriptions as NEWS_ALERT packets
	 * followed by FETCH_NEWS_ALERT_END.
	 */
	public void GetMyNewsAlert() {
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest jsObjRequest = m_application.m_responseSuccess
				.GetMyNewsAlert(szSSID);
		jsObjRequest.setTag("newsalert");
		m_queue.add(jsObjRequest);
	}

	public void GetNewsRecommend() {
		JsonArrayRequest jsObjRequest = m_application.m_responseSuccess
				.GetNewsRecommend();
		jsObjRequest.setTag("newsrecommend");
		// Cancelling any queued recommendation request first means an older reply is not delivered
		// on top of a newer one into the shared list.
		m_queue.cancelAll("newsrecommend");
		m_queue.add(jsObjRequest);
	}

	public void DeleteNewsAlert(long ulAlertID) {
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest jsObjRequest = m_application.m_responseSuccess
				.DeleteNewsAlert(ulAlertID, szSSID);
		jsObjRequest.setTag("delnewsalert");
		m_queue.add(jsObjRequest);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// These tags match the four set by the request methods. Cancelling them stops replies from
		// reaching handlers once the views are gone.
		m_queue.cancelAll("newsalert");
		m_queue.cancelAll("newsrecommend");
		m_queue.cancelAll("delnewsalert");
		m_queue.cancelAll("addnewsalert");

		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	/**
	 * Dispatches by namespace and command. Packets from another namespace, or with an unknown
	 * command, are ignored. szXNS and szCmd must be non-null, since equals is called on them.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("NEWS_ALERT_DELETE")) {
				OnDeleteNewsAlert(InCmdPacket);
			} else if (szCmd.equals("FETCH_NEWS_ALERT_END")) {
				OnFetchNewsAlertEnd(InCmdPacket);
			} else if (szCmd.equals("RECOMMEND_NEWS_ALERT")) {
				OnRecommendNewsAlert(InCmdPacket);
			} else if (szCmd.equals("NEWS_ALERT")) {
				OnNewsAlert(InCmdPacket);
			} else if (szCmd.equals("ADD_NEWS_ALERT")) {
				OnAddNewsAlert(InCmdPacket);
			}

		}
	}

	/**
	 * Inserts or updates a subscription by alert id. The loop has no break, so with duplicate ids
	 * the last match is updated; with no match, a new mark is appended. The fields are then filled
	 * from the packet and the list is re-sorted. Nothing is redrawn here: OnAddNewsAlert,
	 * FETCH_NEWS_ALERT_END and the end of OnHttpRequestSuccess handle that.
	 */
	public void OnNewsAlert(CmdPacket InCmdPacket) {
		long ulAlertID = InCmdPacket.GetAttribUL("alertid");
		ImsNewsAlertMark imsNewsSubAlertMark = null;

		for (ImsNewsAlertMark item : m_newsAlertList) {
			if (item.m_imsNewsAlert.m_ulAlertID == ulAlertID) {
				imsNewsSubAlertMark = item;
			}
		}

		if (imsNewsSubAlertMark == null) {
			imsNewsSubAlertMark = new ImsNewsAlertMark();
			m_newsAlertList.add(imsNewsSubAlertMark);
		}

		m_application.m_IMCImpl.PopCmdPacketToImsNewsAlert(InCmdPacket,
				imsNewsSubAlertMark.m_imsNewsAlert);

		ImsNewsSubscribeComparator comparator = new ImsNewsSubscribeComparator();
		Collections.sort(m_newsAlertList, comparator);

	}

	/**
	 * A newly added subscription is merged like a fetched one. The refresh then refetches
	 * recommendations, so the entry just added can be filtered out of them.
	 */
	private void OnAddNewsAlert(CmdPacket inCmdPacket) {
		OnNewsAlert(inCmdPacket);

		RefreshSubscribeNewsList();
	}

	/**
	 * Adds the decoded recommendation, then drops any entry that CheckISEqualNewsAlert finds
	 * already covered by a stored subscription.
	 */
	public void OnRecommendNewsAlert(CmdPacket inCmdPacket) {
		ImsNewsAlert imsNewsAlert = new ImsNewsAlert();
		m_application.m_IMCImpl.PopCmdPacketToImsNewsAlert(inCmdPacket,
				imsNewsAlert);

		m_recommendNewsList.add(imsNewsAlert);

		if (m_recommendNewsList.size() > 0) {
			for (ImsNewsAlert recommendAlert : m_recommendNewsList) {
				if (CheckISEqualNewsAlert(recommendAlert)) {
					m_recommendNewsList.remove(recommendAlert);
				}
			}
		}
	}

	private void OnFetchNewsAlertEnd(CmdPacket inCmdPacket) {
		RefreshSubscribeNewsList();
	}

	/**
	 * Delete replies carry the id under "id", not under "alertid" as NEWS_ALERT does. The break
	 * after removal is required, because continuing a for-each after remove throws
	 * ConcurrentModificationException.
	 */
	private void OnDeleteNewsAlert(CmdPacket InCmdPacket) {
		long ulAlertID = InCmdPacket.GetAttribUL("id");

		for (ImsNewsAlertMark item : m_newsAlertList) {
			if (item.m_imsNewsAlert.m_ulAlertID == ulAlertID) {
				m_newsAlertList.remove(item);
				break;
			}
		}

		RefreshSubscribeNewsList();
	}

	/**
	 * Redraws both lists and restarts the recommendation fetch. The cleared recommendation list
	 * stays empty until new RECOMMEND_NEWS_ALERT packets arrive. It dereferences m_adapter, so it
	 * relies on SetSubscribeNews having run at least once.
	 */
	private void RefreshSubscribeNewsList() {

		m_recommendNewsList.clear();

		if (m_recommendNewsList.size() == 0) {
			GetNewsRecommend();
		}

		if (m_recommendNewsList.size() > 0) {
			for (ImsNewsAlert recommendAlert : m_recommendNewsList) {
				if (CheckISEqualNewsAlert(recommendAlert)) {
					m_recommendNewsList.remove(recommendAlert);
				}
			}
		}

		this.m_adapter.notifyDataSetChanged();
		m_adapterRecommend.notifyDataSetChanged();
		ListViewUtil
				.setListViewHeightBasedOnChildren(this.m_listSubscribeRecommend);

	}

	/**
	 * Decides whether a candidate is already covered by a stored subscription; null candidate
	 * fields count as empty. Place, department and type must match exactly, then the region is
	 * compared level by level, with an empty candidate level matching anything below it. Example:
	 * a candidate with province P and no city matches a subscription with P and city C, but a
	 * candidate with P/C does not match one with P/D. The stored entries' fields must be non-null.
	 */
	private boolean CheckISEqualNewsAlert(ImsNewsAlert imsNewsAlert) {
		String szPlace = (imsNewsAlert.m_strPlace == null) ? ""
				: imsNewsAlert.m_strPlace;
		String szType = (imsNewsAlert.m_strType == null) ? ""
				: imsNewsAlert.m_strType;
		String szDepartment = (imsNewsAlert.m_strDepartment == null) ? ""
				: imsNewsAlert.m_strDepartment;
		String szProvince = (imsNewsAlert.m_strProvince == null) ? ""
				: imsNewsAlert.m_strProvince;
		String szCity = (imsNewsAlert.m_strCity == null) ? ""
				: imsNewsAlert.m_strCity;
		String szDistrict = (imsNewsAlert.m_strDistrict == null) ? ""
				: imsNewsAlert.m_strDistrict;

		boolean bMatch = false;

		List<ImsNewsAlertMark> newsMarkList = m_application.m_IMCImpl
				.GetNewsAlertMark();

		for (ImsNewsAlertMark item : newsMarkList) {
			if (item.m_imsNewsAlert.m_strPlace.equals(szPlace)
					&& item.m_imsNewsAlert.m_strDepartment
							.equals(szDepartment)
					&& item.m_imsNewsAlert.m_strType.equals(szType)) {
				if (szProvince == null || szProvince.equals("")) {
					bMatch = true;
					break;
				}

				if (item.m_imsNewsAlert.m_strProvince.equals(szProvince)) {
					if (szCity == null || "".equals(szCity)) {
						bMatch = true;
						break;
					}
					if (item.m_imsNewsAlert.m_strCity.equals(szCity)) {
						if (szDistrict == null || "".equals(szDistrict)) {
							bMatch = true;
							break;
						}
						if (item.m_imsNewsAlert.m_strDistrict
								.equals(szDistrict)) {
							bMatch = true;
							break;
						}
					}
				}
			}
		}

		return bMatch;
	}

	/**
	 * Applies the same coverage test as CheckISEqualNewsAlert, but a match shows the duplicate
	 * dialog and returns. The add request is sent only when no stored subscription covers the
	 * candidate.
	 */
	protected void CheckAndAddNewsAlert(ImsNewsAlert imsNewsAlert) {
		String szPlace = (imsNewsAlert.m_strPlace == null) ? ""
				: imsNewsAlert.m_strPlace;
		String szType = (imsNewsAlert.m_strType == null) ? ""
				: imsNewsAlert.m_strType;
		String szDepartment = (imsNewsAlert.m_strDepartment == null) ? ""
				: imsNewsAlert.m_strDepartment;
		String szProvince = (imsNewsAlert.m_strProvince == null) ? ""
				: imsNewsAlert.m_strProvince;
		String szCity = (imsNewsAlert.m_strCity == null) ? ""
				: imsNewsAlert.m_strCity;
		String szDistrict = (imsNewsAlert.m_strDistrict == null) ? ""
				: imsNewsAlert.m_strDistrict;

		List<ImsNewsAlertMark> newsMarkList = m_application.m_IMCImpl
				.GetNewsAlertMark();

		for (ImsNewsAlertMark item : newsMarkList) {
			if (item.m_imsNewsAlert.m_strPlace.equals(szPlace)
					&& item.m_imsNewsAlert.m_strDepartment
							.equals(szDepartment)
					&& item.m_imsNewsAlert.m_strType.equals(szType)) {
				if (szProvince == null || szProvince.equals("")) {
					UNSubScribeAlertDialog();
					return;
				}

				if (item.m_imsNewsAlert.m_strProvince.equals(szProvince)) {
					if (szCity == null || "".equals(szCity)) {
						UNSubScribeAlertDialog();
						return;
					}
					if (item.m_imsNewsAlert.m_strCity.equals(szCity)) {
						if (szDistrict == null || "".equals(szDistrict)) {
							UNSubScribeAlertDialog();
							return;
						}
						if (item.m_imsNewsAlert.m_strDistrict.equals(szDistrict)) {
							UNSubScribeAlertDialog();
							return;
						}
					}
				}
			}
		}

		AddNewsAlert(imsNewsAlert);
	}

	/**
	 * Sends the candidate's own fields, not the null-defaulted copies made in
	 * CheckAndAddNewsAlert. The row itself is inserted only when the ADD_NEWS_ALERT reply arrives.
	 */
	public void AddNewsAlert(ImsNewsAlert newsAlert) {
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest jsObjRequest = m_application.m_responseSuccess
				.AddNewsAlertHome(szSSID, newsAlert.m_strType,
						newsAlert.m_strPlace, newsAlert.m_strDepartment,
						newsAlert.m_strProvince, newsAlert.m_strCity,
						newsAlert.m_strDistrict);
		jsObjRequest.setTag("addnewsalert");
		m_queue.add(jsObjRequest);
	}

	/**
	 * Non-cancelable, so the only way to dismiss it is its single button, which does nothing
	 * beyond closing the dialog.
	 */
	public void UNSubScribeAlertDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("已经添加了相同的订阅");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}
		});

		builder.setCancelable(false);
		builder.create();
		builder.show();

	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each element is parsed into a CmdPacket and dispatched at once. An exception from one
		// element is swallowed, so the later elements are still processed.
		for (int i = 0; i < jsonArray.length(); i++) {

			try {
				String cmdPkt = jsonArray.getString(i);

				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(cmdPkt);

				this.OnC2SReceivedPacket(cmdPacket);

			} catch (Exception e) {

			}
		}

		// Both adapters are checked for null. m_adapter is created only in SetSubscribeNews, which
		// runs on resume, so it is null until the first resume.
		if (m_adapterRecommend != null) {
			m_adapterRecommend.notifyDataSetChanged();
			ListViewUtil
					.setListViewHeightBasedOnChildren(m_listSubscribeRecommend);
		}

		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
			ListViewUtil.setListViewHeightBasedOnChildren(m_listSubscribeNews);
		}
	}

	/**
	 * Failures are ignored, and both lists keep what they already show.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {

	}

	/**
	 * Reads m_newsAlertList on every call, so it reflects the list's current contents; item ids
	 * are alert ids.
	 */
	private class MyNewsAlertViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_newsAlertList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_newsAlertList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return m_newsAlertList.get(position).m_imsNewsAlert.m_ulAlertID;
		}

		/**
		 * The row layout is inflated only when no recycled view is offered. Recycled rows reuse
		 * the ViewHolder stored in their tag and are fully rebound below.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int index = position;
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.newsalert_list_item, null);

				viewHolder.m_textPlace = (TextView) convertView
						.findViewById(R.id.text_place);

				viewHolder.m_textRegion = (TextView) convertView
						.findViewById(R.id.text_region);
				viewHolder.m_textClass = (TextView) convertView
						.findViewById(R.id.text_class);

				viewHolder.m_textNum = (TextView) convertView
						.findViewById(R.id.text_num);

				viewHolder.m_layoutNum = (LinearLayout) convertView
						.findViewById(R.id.layout_num);

				viewHolder.m_textStatus = (TextView) convertView
						.findViewById(R.id.text_status);

				viewHolder.m_cbDelete = (CheckBox) convertView
						.findViewById(R.id.cb_delete);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The listener is reattached on every bind, so a recycled row writes to its current
			// position. It flags the entry at that index in m_IMCImpl's list, which is the right
			// entry only while that list has the same order as m_newsAlertList.
			viewHolder.m_cbDelete
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								m_application.m_IMCImpl
										.GetNewsAlertMark().get(index).m_bSelected = true;
							} else {
								m_application.m_IMCImpl
										.GetNewsAlertMark().get(index).m_bSelected = false;
							}
						}
					});

			ImsNewsAlert newsAlert = m_newsAlertList.get(position).m_imsNewsAlert;

			// Rows with unseen matches get the highlighted background; rows with a count of zero
			// get the plain one.
			convertView
					.setBackgroundDrawable((newsAlert.m_ulMatchNum == 0) ? getResources()
							.getDrawable(
									R.drawable.selector_shape_round_sharp_no_border)
							: getResources().getDrawable(
									R.drawable.selector_subscribe_new));

			// Both place and department empty gives the no-system text. Place "X" with no
			// department gives "X-" followed by the no-department text. Otherwise the row shows
			// place-department. Both fields must be non-null.
			if (newsAlert.m_strDepartment.equals("")
					&& newsAlert.m_strPlace.equals("")) {
				viewHolder.m_textPlace.setText("不限系统");
			} else if (newsAlert.m_strDepartment.equals("")) {
				viewHolder.m_textPlace.setText(newsAlert.m_strPlace + "-"
						+ "不限部门");
			} else {
				viewHolder.m_textPlace.setText(newsAlert.m_strPlace + "-"
						+ newsAlert.m_strDepartment);
			}

			viewHolder.m_textStatus.setText("已订阅");

			viewHolder.m_layoutNum
					.setVisibility((newsAlert.m_ulMatchNum == 0) ? View.GONE
							: View.VISIBLE);
			// %d takes the long count, so a count of 3 shows 3 inside the message; the whole badge
			// is hidden when the count is 0.
			viewHolder.m_textNum.setText(String.format("新增%d条",
					newsAlert.m_ulMatchNum));

			if (newsAlert.m_strType == null || newsAlert.m_strType.equals("")) {
				viewHolder.m_textClass.setVisibility(View.GONE);
			} else {
				viewHolder.m_textClass.setVisibility(View.VISIBLE);
				viewHolder.m_textClass.setText(newsAlert.m_strType);
			}

			if (newsAlert.m_strProvince == null
					|| newsAlert.m_strProvince.equals("")) {
				viewHolder.m_textRegion.setVisibility(View.GONE);
			} else {
				viewHolder.m_textRegion.setVisibility(View.VISIBLE);
				// The region parts are joined with no separator, so province P, city C and an
				// empty district give "PC". City and district are not null-checked, and a null one
				// would print as "null".
				viewHolder.m_textRegion.setText(newsAlert.m_strProvince
						+ newsAlert.m_strCity + newsAlert.m_strDistrict);
			}

			return convertView;
		}

		/**
		 * Caches a row's sub-views in its tag, so recycled rows skip findViewById.
		 */
		public final class ViewHolder {
			public TextView m_textPlace;
			public TextView m_textRegion;
			public TextView m_textClass;
			public TextView m_textStatus;
			public TextView m_textNum;
			public LinearLayout m_layoutNum;
			public CheckBox m_cbDelete;
		}

	}

	/**
	 * Reads m_recommendNewsList on every call; rows are rebound with the same place, type and
	 * region rules as the subscription rows.
	 */
	private class MyRecommendAlertViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_recommendNewsList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_recommendNewsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return m_recommendNewsList.get(position).m_ulAlertID;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int index = position;
			ViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.newsalert_recommend_list_item, null);

				viewHolder.m_textPlace = (TextView) convertView
						.findViewById(R.id.text_place);

				viewHolder.m_textRegion = (TextView) convertView
						.findViewById(R.id.text_region);
				viewHolder.m_textClass = (TextView) convertView
						.findViewById(R.id.text_class);

				viewHolder.m_btnAdd = (Button) convertView
						.findViewById(R.id.button_add);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ImsNewsAlert newsAlert = m_recommendNewsList.get(position);

			if (newsAlert.m_strDepartment.equals("")
					&& newsAlert.m_strPlace.equals("")) {
				viewHolder.m_textPlace.setText("不限系统");
			} else if (newsAlert.m_strDepartment.equals("")) {
				viewHolder.m_textPlace.setText(newsAlert.m_strPlace + "-"
						+ "不限部门");
			} else {
				viewHolder.m_textPlace.setText(newsAlert.m_strPlace + "-"
						+ newsAlert.m_strDepartment);
			}

			if (newsAlert.m_strType == null || newsAlert.m_strType.equals("")) {
				viewHolder.m_textClass.setVisibility(View.GONE);
			} else {
				viewHolder.m_textClass.setVisibility(View.VISIBLE);
				viewHolder.m_textClass.setText(newsAlert.m_strType);
			}

			if (newsAlert.m_strProvince == null
					|| newsAlert.m_strProvince.equals("")) {
				viewHolder.m_textRegion.setVisibility(View.GONE);
			} else {
				viewHolder.m_textRegion.setVisibility(View.VISIBLE);
				viewHolder.m_textRegion.setText(newsAlert.m_strProvince
						+ newsAlert.m_strCity + newsAlert.m_strDistrict);
			}

			viewHolder.m_btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (m_application.IsLogin()) {
						
						// The limit counts the subscriptions held by m_IMCImpl. With 10 or more, a
						// toast refuses the add; below that, the candidate goes through the
						// duplicate check.
						if (m_application.m_IMCImpl.GetNewsAlertMark().size() >= 10) {
							Toast toast = Toast.makeText(getActivity(),
									"最多可以订阅10条", Toast.LENGTH_SHORT);
							toast.show();
						} else {
							// The entry is looked up by the bound position at click time, so a
							// change to the list between binding and clicking can pick a different
							// entry.
							ImsNewsAlert imsNewsAlert = m_recommendNewsList
									.get(index);
							CheckAndAddNewsAlert(imsNewsAlert);
						}

					} else {
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("mark", "login");
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(
								R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});

			return convertView;
		}

		public final class ViewHolder {
			public TextView m_textPlace;
			public TextView m_textRegion;
			public TextView m_textClass;

			public Button m_btnAdd;
		}

	}

}
