/*
 * Loads one news type page by page into a pull-to-refresh list and renders it through MyAdapter.
 * Each fetch goes out on the application's Volley queue, tagged with the type. Replies come back
 * through the application's shared response listener to OnHttpRequestSuccess, which keeps only
 * packets for this type and appends them to m_listNews. The first load starts from
 * setUserVisibleHint once a queue exists. If the page was shown before its view was made,
 * onCreateView starts it instead. Refresh clears the list and restarts at row 0, while load-more
 * continues from the current offset.
 */
package cn.zh.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * A home page listing the news of one type (GetTypeNewsList, reply FETCH_TYPE_NEWS_LIST whose
 * "type" is that type), with pull-to-refresh and paging; a row opens NewsViewActivity. The first
 * load runs when the page becomes visible with an empty list.
 */
public abstract class NewsTypeListFragment extends Fragment implements ReFlashListView.IReflashListener, IHttpRequest {
	/**
	 * Offset of the next page to request. FetchNewsList advances it as soon as a request is
	 * queued, before any reply arrives, so after two fetches it is 16.
	 */
	private int m_nStartRow = 0;
	/**
	 * Page size: each request asks for this many rows.
	 */
	private int m_nRowCount = 8;
	private MyApplication m_application;
	private RequestQueue m_queue;
	private ReFlashListView m_List;
	/**
	 * Shared by the reply handler, which appends rows in arrival order, and the adapter, which
	 * reads them. The fields outlive a destroyed view, so rows survive a view re-creation.
	 */
	private List<ImsNews> m_listNews = new ArrayList<ImsNews>();
	private MyAdapter m_adapter = new MyAdapter();
	private View m_viewLoading;
	/** The page has been shown; a view made later loads at once. */
	private boolean m_bShown = false;

	/** The news type this page lists. */
	protected abstract String GetNewsType();

	/** The page layout; it holds the ReFlashListView ListId(). */
	protected int LayoutId() {
		return R.layout.fragment_news_list;
	}

	protected int ListId() {
		return R.id.list_news;
	}

	/** The row layout, with text views RowTitleId() and RowInfoId(). */
	protected int RowLayoutId() {
		return R.layout.list_interpretation_news_item;
	}

	protected int RowTitleId() {
		return R.id.text_name;
	}

	protected int RowInfoId() {
		return R.id.text_release_time;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutId(), container, false);
		m_application = (MyApplication) getActivity().getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		View topBar = view.findViewById(R.id.layout_top_bar);
		if (topBar != null) {
			topBar.setVisibility(View.GONE);
		}
		m_viewLoading = view.findViewById(R.id.progressBarTwo);
		// A re-created view that already has rows gets no first fetch, so no reply would hide the
		// loading indicator; it is hidden here instead.
		if (m_viewLoading != null && !m_listNews.isEmpty()) {
			((View) m_viewLoading.getParent()).setVisibility(View.GONE);
		}
		m_List = (ReFlashListView) view.findViewById(ListId());
		m_List.ReflashTime(UpdatedLabel());
		m_List.SetInterface(this);
		m_List.setAdapter(m_adapter);
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// List positions are one ahead of m_listNews: position 1 opens the first news
				// item.
				ImsNews imsNews = m_listNews.get(position - 1);
				Intent intent = new Intent(getActivity(), NewsViewActivity.class);
				intent.putExtra("newsid", imsNews.m_ulNewsID);
				intent.putExtra("type", GetNewsType());
				startActivity(intent);
				// When the hosting activity is embedded in a parent activity, the slide transition
				// is applied on that parent.
				if (getActivity().getParent() != null) {
					getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		// This covers a setUserVisibleHint(true) that ran before the view existed, when m_queue
		// was still null and the fetch was skipped.
		if (m_bShown && m_listNews.isEmpty()) {
			m_nStartRow = 0;
			FetchNewsList();
		}
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		m_bShown = isVisibleToUser;
		// The first load runs only for a visible page with no rows and a queue set by
		// onCreateView. Pending requests for this type are cancelled first, so an older page
		// cannot be appended after the offset is reset.
		if (isVisibleToUser && m_listNews.isEmpty() && m_queue != null) {
			m_queue.cancelAll(GetNewsType());
			m_nStartRow = 0;
			FetchNewsList();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The request tag and listener registration are dropped with the view, so later replies do
		// not update a list whose view is gone; this needs onCreateView to have set m_queue.
		m_queue.cancelAll(GetNewsType());
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	/**
	 * The offset grows before the reply arrives, so consecutive calls ask for consecutive pages.
	 * The tag is the type, which is what cancelAll uses. The six empty strings leave the remaining
	 * filters of GetTypeNewsList empty.
	 */
	private void FetchNewsList() {
		JsonArrayRequest req = m_application.m_responseSuccess.GetTypeNewsList(m_nStartRow, m_nRowCount,
				GetNewsType(), "", "", "", "", "", "");
		m_nStartRow += m_nRowCount;
		req.setTag(GetNewsType());
		m_queue.add(req);
	}

	public void onReflash() {
		// The work runs 500 ms later on the main thread. ReflashComplete is called right after the
		// request is queued, not when its reply arrives.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				m_listNews.clear();
				m_adapter.notifyDataSetChanged();
				m_nStartRow = 0;
				FetchNewsList();
				m_List.ReflashComplete();
				m_List.ReflashTime(UpdatedLabel());
			}
		}, 500);
	}

	/**
	 * Requests the page at the current m_nStartRow, so a load-more before the first reply still
	 * gets the next page rather than a repeat.
	 */
	public void onLoadMore() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				FetchNewsList();
				m_List.LoadMoreComplete();
			}
		}, 500);
	}

	/**
	 * Each array element is one packet string. Only XNS_IM FETCH_TYPE_NEWS_LIST packets whose type
	 * matches are taken, so pages for other types on the shared listener are ignored. A ret of
	 * "empty" hides the loading indicator without adding a row. An element that fails to parse is
	 * skipped and the rest are still read.
	 */
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				CmdPacket packet = new CmdPacket();
				packet.SetString(jsonArray.getString(i));
				if (packet.GetXns().equals("XNS_IM") && packet.GetCmd().equals("FETCH_TYPE_NEWS_LIST")
						&& packet.GetAttrib("type").equals(GetNewsType())) {
					HideLoading();
					if (!packet.GetAttrib("ret").equals("empty")) {
						ImsNews imsNews = new ImsNews();
						m_application.m_IMCImpl.PopCmdPacketToImsNews(packet, imsNews);
						m_listNews.add(imsNews);
					}
				}
			} catch (Exception e) {
			}
		}
		// The adapter is notified once per reply, after all packets are added.
		m_adapter.notifyDataSetChanged();
	}

	public void OnHttpRequestError(String szErrorMsg) {
		HideLoading();
	}

	private void HideLoading() {
		if (m_viewLoading != null) {
			((View) m_viewLoading.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Label for the refresh header, built from the current time in the default locale.
	 */
	private static String UpdatedLabel() {
		return new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return m_listNews.size();
		}

		public Object getItem(int position) {
			return m_listNews.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. The info line is the formatted date plus a place. For
		 * "中央" that is the department; otherwise it is province, city and district joined with no
		 * separator, as in "广东省广州市天河区".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(RowLayoutId(), parent, false);
			}
			ImsNews imsNews = m_listNews.get(position);
			((TextView) convertView.findViewById(RowTitleId())).setText(imsNews.m_szTitle);
			String szWhere = imsNews.m_szPlace.equals("中央") ? imsNews.m_szDepartment
					: imsNews.m_szProvince + imsNews.m_szCity + imsNews.m_szDistrict;
			((TextView) convertView.findViewById(RowInfoId())).setText(CMTool.getNewsFormatedTime(imsNews.m_ulDate) + " " + szWhere);
			// Only row layouts that contain R.id.text_content show the body text.
			View content = convertView.findViewById(R.id.text_content);
			if (content != null) {
				((TextView) content).setText(imsNews.m_szContent);
			}
			return convertView;
		}
	}
}
