/*
 * Shows a paged, pull-to-refresh list of the user's cash withdrawals and opens a detail screen for
 * a tapped row. onCreate registers the activity as a packet listener on the application's shared
 * response object and queues the first page. OnHttpRequestSuccess turns each element of the JSON
 * array reply into a CmdPacket, and OnC2SReceivedPacket routes withdrawal-list packets to
 * OnFetchEncashmentRecordList, which appends one record to m_data for MyAdapter to render.
 * Pull-down refresh restarts from row zero, while load-more asks for the next page. onDestroy
 * cancels requests by tag and removes the listener, pairing with onCreate.
 */
package cn.zh.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.RedEnvelopeGetMoney;
import cn.zh.view.ProgressWheel;
import cn.zh.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**提现列表记录类
 * */
public class EncashmentRecordListActivity extends BaseActivity implements IHttpRequest,
		ReFlashListView.IReflashListener {
	/**
	 * Rows rendered by MyAdapter in arrival order; data index i is list position i + 1, because
	 * onItemClick shifts positions by one for the header row.
	 */
	private List<RedEnvelopeGetMoney> m_data = new ArrayList<RedEnvelopeGetMoney>();
	private TextView m_textHeaderTitle; // 顶部的标题
	private Button m_btnBack; // 返回
	private MyAdapter m_adapter;
	private RequestQueue m_queue;
	/**
	 * Offset of the next page to request; FetchEncashmentRecordList adds m_nRowCount as soon as a
	 * request is queued, so with 10 rows per page successive calls ask for rows 0, 10, 20 and so
	 * on.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 10;
	private ReFlashListView m_listIndex;;
	private String m_szTime;
	private MyApplication m_application;
	private ProgressWheel m_progressWheel;
	private ImageView m_imageLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsalert_list);

		m_listIndex = (ReFlashListView) findViewById(R.id.list_news);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("提现记录");

		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		// Stays hidden until the first reply or error arrives, while the progress wheel spins in
		// its place.
		m_listIndex.setVisibility(View.GONE);

		// 加载中动画
		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView) findViewById(R.id.image_logo);
		m_progressWheel.resetCount();
		m_progressWheel.spin();

		// Label for the refresh header; onReflash rebuilds it with the same pattern after each
		// pull-down refresh.
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date currentTime = new Date(System.currentTimeMillis());
		m_szTime = format.format(currentTime);
		m_adapter = new MyAdapter(this);

		m_listIndex.ReflashTime(m_szTime);
		// 实现刷新的接口
		m_listIndex.SetInterface(this);
		m_listIndex.setAdapter(m_adapter);

		/** 列表点击事件 */
		m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 列表点击事件

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (position > 0) {// 因为添加了头,所以点击坐标后移一位
							// Example: tapping position 1 opens m_data index 0; only the
							// withdrawal ID is passed on, and the detail screen fetches the rest
							// itself.
							RedEnvelopeGetMoney redEnvelopepublish = m_data.get(position - 1);
							Intent intent = new Intent(EncashmentRecordListActivity.this,
									EncashmentRecordViewActivity.class);
							intent.putExtra("getmoneyid", redEnvelopepublish.m_ulGetMoneyID);
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				});

		// 返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		FetchEncashmentRecordList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tag must match the one set in FetchEncashmentRecordList, or in-flight page requests
		// are not cancelled; removing the listener stops replies from reaching a destroyed
		// activity.
		m_queue.cancelAll("encashmentinfoList");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide-out animation, then still passes the key on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Queues one page starting at m_nStartRow; the offset is advanced before any reply, so the
	 * next call asks for the following page even if this one fails.
	 */
	private void FetchEncashmentRecordList() {
		JsonArrayRequest request = m_application.m_responseSuccess.GetEncashmentInfoList(
				m_nStartRow, m_nRowCount, m_application.m_szSessionId);
		m_nStartRow += m_nRowCount;
		request.setTag("encashmentinfoList");
		m_queue.add(request);

	}

	/**
	 * Resets paging and empties the list before asking for the first page again, so the new rows
	 * are not appended after the old ones.
	 */
	private void RefreshEncashmentRecordList() {
		m_nStartRow = 0;
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		FetchEncashmentRecordList();
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only withdrawal-list packets in the XNS_IM namespace are handled; any other packet in
		// the reply is ignored.
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_RED_ENVELOPE_GET_MONEY_LIST")) {
			OnFetchEncashmentRecordList(InCmdPacket);
		}
	}

	/**
	 * Handles one packet: each packet whose "ret" is not "empty" becomes one RedEnvelopeGetMoney
	 * appended to m_data, so a page of n records arrives as n packets. The adapter is not notified
	 * here; OnHttpRequestSuccess does that once, after the whole array.
	 */
	private void OnFetchEncashmentRecordList(CmdPacket InCmdPacket) {
		m_listIndex.setVisibility(View.VISIBLE);
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		String ret = InCmdPacket.GetAttrib("ret");
		if (ret.equals("empty") == false) {
			RedEnvelopeGetMoney redEnvelopepublish = new RedEnvelopeGetMoney();
			m_application.m_IMCImpl.PopCmdPacketToRedEnvelopeGetMoney(InCmdPacket,
					redEnvelopepublish);
			m_data.add(redEnvelopepublish);
		}

	}

	@Override
	public void onReflash() {
		// Waits 500 ms on the thread that called onReflash, then resets and refetches.
		// ReflashComplete and the new time label are applied as soon as the request is queued,
		// before its reply arrives.
		Handler mhander = new Handler();
		mhander.postDelayed(new Runnable() {
					@Override
					public void run() {
						RefreshEncashmentRecordList();
						SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
						Date currentTime = new Date(System.currentTimeMillis());
						m_szTime = format.format(currentTime);
						m_listIndex.ReflashComplete();
						m_listIndex.ReflashTime(m_szTime);
					}
				}, 500);
	}

	@Override
	public void onLoadMore() {
		Handler mhander = new Handler();
		// Same 500 ms delay: the next page is requested from the current m_nStartRow, and
		// LoadMoreComplete runs without waiting for the reply.
		mhander.postDelayed(new Runnable() {
					@Override
					public void run() {
						FetchEncashmentRecordList();
						m_listIndex.LoadMoreComplete();
					}
				}, 500);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray response) {
		// Each array element is one packet string; a failure on one element is swallowed and the
		// loop moves on to the next.
		for (int i = 0; i < response.length(); i++) {
			try {
				String szContent = response.getString(i);
				CmdPacket newcmdpacket = new CmdPacket();
				newcmdpacket.SetString(szContent);
				OnC2SReceivedPacket(newcmdpacket);
			} catch (Exception e) {
				
			}
		}
		// One notify covers every record appended during the loop.
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		// Any error, "Empty", a network error or a body that is not JSON, reveals the list and
		// hides the loading wheel.
		m_listIndex.setVisibility(View.VISIBLE);
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}

	/** 数据适配器类 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context mContext) {
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// The row count comes straight from m_data; getItem and getItemId return null and 0,
			// so the click handler reads m_data by position instead.
			return m_data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row and caches its three TextViews in a ViewHolder only when no recycled
			// view is given; otherwise the holder is read back from the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.encashment_record_list, null);
				holder.m_textEncashmentMoney = (TextView) convertView
						.findViewById(R.id.text_encashment_money);
				holder.m_textState = (TextView) convertView.findViewById(R.id.text_state);
				holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The pattern gives exactly two decimals and at least one integer digit, e.g. "12.5"
			// shows as 12.50 and ".5" as 0.50; m_szGetMoney must hold a string that
			// Double.parseDouble accepts.
			DecimalFormat dFormat = new DecimalFormat("######0.00");
			holder.m_textEncashmentMoney.setText("提现金额：" + dFormat.format(Double.parseDouble(m_data.get(position).m_szGetMoney)));
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_ulEnchashmentDate));
			
			// State 0 is pending and 1 is success; any other value is shown as failure, each with
			// its own text colour.
			long ulState = m_data.get(position).m_ulState;
			if(ulState == 0){
				holder.m_textState.setText("正在提现中");
				holder.m_textState.setTextColor(getResources().getColor(R.color.selector_gray_text_color));
			}else if (ulState == 1) {
				holder.m_textState.setText("提现成功");
				holder.m_textState.setTextColor(getResources().getColor(R.color.green));
			} else {
				holder.m_textState.setText("提现失败");
				holder.m_textState.setTextColor(getResources().getColor(R.color.red_color));
			}
			return convertView;
		}

		private final class ViewHolder {
			public TextView m_textEncashmentMoney;
			public TextView m_textState; // 提现金额是否到账
			public TextView m_textTime; // 提现时间
		}
	}

}
