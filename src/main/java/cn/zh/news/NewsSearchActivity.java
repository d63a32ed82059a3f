/*
 * Sends each search as a Volley request built by m_responseSuccess.SearchNews and handles the
 * results in OnHttpRequestSuccess. There, every array element is parsed as a packet, and
 * SEARCH_NEWS_LIST rows become ImsNews entries in m_listNews. onDestroy cancels searches still
 * queued and unregisters the listener, and a row tap opens NewsViewActivity with that item's news
 * id.
 */
package cn.zh.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * News search by keyword (from the home "more" dialog): the titles found, a tap opens the news.
 */
public class NewsSearchActivity extends BaseActivity implements IHttpRequest {
	private static final int ROW_COUNT = 20;
	private MyApplication m_application;
	private RequestQueue m_queue;
	private EditText m_editSearch;
	private List<ImsNews> m_listNews = new ArrayList<ImsNews>();
	private BaseAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_search);
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		((TextView) findViewById(R.id.edit_text)).setText("搜索");
		m_editSearch = (EditText) findViewById(R.id.edit_search);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String szKey = m_editSearch.getText().toString().trim();
				if (szKey.equals("")) {
					Toast.makeText(NewsSearchActivity.this, "请输入关键字", Toast.LENGTH_SHORT).show();
					return;
				}
				// Earlier results are dropped and the empty list is drawn before the new request
				// is queued.
				m_listNews.clear();
				m_adapter.notifyDataSetChanged();
				JsonArrayRequest req = m_application.m_responseSuccess.SearchNews(szKey, 0, ROW_COUNT);
				// The tag lets onDestroy cancel every search still queued.
				req.setTag("newssearch");
				m_queue.add(req);
			}
		});
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_listNews.size();
			}

			public Object getItem(int position) {
				return m_listNews.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Inflating with the parent and false takes the row's layout params from the
					// list without attaching the row to it.
					convertView = LayoutInflater.from(NewsSearchActivity.this).inflate(R.layout.view_relatednews_list, parent, false);
				}
				((TextView) convertView.findViewById(R.id.text_name)).setText(m_listNews.get(position).m_szTitle);
				return convertView;
			}
		};
		ListView list = (ListView) findViewById(R.id.list_news);
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(NewsSearchActivity.this, NewsViewActivity.class);
				intent.putExtra("newsid", m_listNews.get(position).m_ulNewsID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancelling drops searches still queued; removing the listener ends callbacks into this
		// activity.
		m_queue.cancelAll("newssearch");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
		super.onDestroy();
	}

	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Set when any element is a SEARCH_NEWS_LIST reply, so arrays answering other commands
		// neither toast nor redraw.
		boolean bSearch = false;
		for (int i = 0; i < jsonArray.length(); i++) {
			// Each element is parsed on its own, and a failure is swallowed, so one bad element
			// skips only itself.
			try {
				CmdPacket packet = new CmdPacket();
				packet.SetString(jsonArray.getString(i));
				bSearch |= packet.GetXns().equals("XNS_IM") && packet.GetCmd().equals("SEARCH_NEWS_LIST");
				// A reply with ret "empty" adds no row but still counts for bSearch, so a search
				// with no hits reaches the not-found toast.
				if (packet.GetXns().equals("XNS_IM") && packet.GetCmd().equals("SEARCH_NEWS_LIST")
						&& !packet.GetAttrib("ret").equals("empty")) {
					ImsNews imsNews = new ImsNews();
					m_application.m_IMCImpl.PopCmdPacketToImsNews(packet, imsNews);
					m_listNews.add(imsNews);
				}
			} catch (Exception e) {
			}
		}
		if (bSearch) {
			// The toast checks the whole list, which was cleared when the search began; a reply
			// holding only an "empty" packet leaves zero rows and so shows the toast.
			if (m_listNews.isEmpty()) {
				Toast.makeText(this, "没有找到相关资讯", Toast.LENGTH_SHORT).show();
			}
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Errors change nothing here, so a failed search leaves the cleared list empty with no
	 * message.
	 */
	public void OnHttpRequestError(String szErrorMsg) {
	}
}
