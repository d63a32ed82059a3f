/*
 * Shows a pull-to-refresh, paged list of news items for the policy id passed in the launching
 * intent, and opens a detail screen when an item is tapped. FetchNewsList queues a tagged Volley
 * request built by the application's response object. The activity registers itself as that
 * object's listener, so results come back through OnHttpRequestSuccess. Each JSON string there
 * becomes a CmdPacket, is routed by OnC2SReceivedPacket and is appended to m_data, and the adapter
 * is notified once per batch. The listener is registered in onCreate and removed in onDestroy,
 * where pending requests are also cancelled.
 */
package cn.zh.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsNews;
import cn.zh.news.NewsViewActivity;
import cn.zh.view.AsyncImageLoader;
import cn.zh.view.ProgressWheel;
import cn.zh.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeProjectListActivity extends BaseActivity implements IHttpRequest, ReFlashListView.IReflashListener {
    private ReFlashListView m_listIndex;    //列表
    private List<ImsNews> m_data = new ArrayList<ImsNews>();
    /**
     * Holds the "更新于 ..." timestamp text shown by the list's refresh header; it is set in onCreate
     * and reset after each pull-to-refresh.
     */
    private String m_szTime;
    private RequestQueue m_queue;
    /**
     * The offset of the next page to request. FetchNewsList advances it by m_nRowCount as soon as
     * the request is queued, not when the response arrives. For example, the first fetch asks for
     * rows 0–9 and leaves 10; a load-more then asks for 10–19 and leaves 20.
     */
    private int m_nStartRow = 0;
    private int m_nRowCount = 10;
    private Button m_btnBack;
    private TextView m_textTitle;

    /**
     * These filter strings are never assigned in this class, so they stay empty and are only
     * forwarded as extras to NewsViewActivity.
     */
    private String m_szPlace = "";
    private String m_szDepartment = "";
    private String m_szProvince = "";
    private String m_szCity = "";
    private String m_szDistrict = "";
    private String m_szIndustry = "";
    private String m_szField = "";
    private String m_szScale = "";

    private MyAdapter m_adapter;
    private MyApplication m_application;
    /**
     * Ids of the items tapped on this screen. It is read by getView to drop the "new" highlight,
     * and the same id may be added more than once.
     */
    private List<Long> m_clickOnList = new ArrayList<Long>();
    private long m_ulPolicyID;
    /**
     * The first m_ulMatchNum rows are drawn with the "new" background until they are tapped. It
     * defaults to 0, which highlights nothing.
     */
    private long m_ulMatchNum;
    private ProgressWheel m_progressWheel;
    private ImageView m_imageLogo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsalert_list);

        m_ulPolicyID = getIntent().getLongExtra("policyid", 0);
        m_ulMatchNum = getIntent().getLongExtra("matchnum", 0);

        m_listIndex = (ReFlashListView) findViewById(R.id.list_news);
        m_btnBack = (Button) findViewById(R.id.button_back);
        m_textTitle = (TextView) findViewById(R.id.edit_text);

        // The list stays hidden and the progress wheel spins until the first packet arrives or the
        // server answers "Empty".
        m_listIndex.setVisibility(View.GONE);
        m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
        m_imageLogo = (ImageView) findViewById(R.id.image_logo);
        m_progressWheel.resetCount();
        m_progressWheel.spin();

        String szTitle = getIntent().getStringExtra("title");
        if (szTitle != null && !"".equals(szTitle)) {
            m_textTitle.setText(szTitle);
        }

        m_application = (MyApplication) getApplication();
        m_queue = m_application.getmRequestQueue();
        // Registration is needed for OnHttpRequestSuccess and OnHttpRequestError to be called. It
        // must be undone in onDestroy.
        m_application.m_responseSuccess.AddPacketNotifyListener(SubscribeProjectListActivity.this);

        SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        m_szTime = formatter.format(date);

        m_adapter = new MyAdapter(this);
        m_listIndex.ReflashTime(m_szTime);
        m_listIndex.SetInterface(this);
        m_listIndex.setAdapter(m_adapter);

        m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                // List positions are offset by one from m_data: position 0 is ignored, and
                // position n reads m_data index n-1.
                if (position > 0) {
                    ImsNews MyNews;
                    MyNews = m_data.get(position - 1);
                    // Recording the id and notifying the adapter switches this row from the "new"
                    // to the normal background before the detail screen opens.
                    m_clickOnList.add(MyNews.m_ulNewsID);
                    m_adapter.notifyDataSetChanged();
                    m_application.m_IMCImpl.AddPolicyInfomation(MyNews.m_ulNewsID);

                    Intent intent = new Intent(SubscribeProjectListActivity.this, NewsViewActivity.class);
                    intent.putExtra("newsid", MyNews.m_ulNewsID);
                    intent.putExtra("type", "");
                    intent.putExtra("place", m_szPlace);
                    intent.putExtra("department", m_szDepartment);
                    intent.putExtra("province", m_szProvince);
                    intent.putExtra("city", m_szCity);
                    intent.putExtra("district", m_szDistrict);
                    intent.putExtra("industry", m_szIndustry);
                    intent.putExtra("field", m_szField);
                    intent.putExtra("scale", m_szScale);
                    startActivity(intent);
                    SubscribeProjectListActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });

        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscribeProjectListActivity.this.finish();
                SubscribeProjectListActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        // Loads the first page: rows 0 to m_nRowCount-1.
        FetchNewsList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication application = (MyApplication) getApplication();
        // Cancels in-flight requests by tag, so no response is delivered to this finished
        // activity.
        m_queue.cancelAll("policylist");
        m_queue.cancelAll("recommendlist");
        m_application.m_responseSuccess.RemovePacketNotifyListener(SubscribeProjectListActivity.this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the reverse slide animation, matching the back button, and then still
        // passes the event on to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            SubscribeProjectListActivity.this.finish();
            SubscribeProjectListActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void FetchNewsList() {
        // Requests m_nRowCount rows starting at m_nStartRow for m_ulPolicyID, using the session id
        // held by the application.
        JsonArrayRequest Req = m_application.m_responseSuccess.GetPolicyNewsList(m_application.m_szSessionId, m_nStartRow, m_nRowCount, m_ulPolicyID);
        m_nStartRow += m_nRowCount;
        // The tag lets onDestroy cancel this request with cancelAll("policylist").
        Req.setTag("policylist");
        m_queue.add(Req);
    }

    /**
     * Starts paging over from row 0. The old rows are cleared and the adapter notified first, so
     * the list is empty until the new packets arrive.
     */
    private void RefreshNewsList() {
        m_nStartRow = 0;
        m_data.clear();
        m_adapter.notifyDataSetChanged();
        FetchNewsList();
    }

    /**
     * Only XNS_IM / FETCH_POLICY_NEWS_LIST packets are handled; any other packet is dropped
     * silently.
     */
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_POLICY_NEWS_LIST")) {
            OnFetchNewsList(InCmdPacket);
        }

    }

    /**
     * Runs once per packet, so each call adds exactly one row. The adapter is not notified here;
     * OnHttpRequestSuccess does that after the whole batch.
     */
    private void OnFetchNewsList(CmdPacket InCmdPacket) {
        // The first packet swaps the loading wheel and logo for the list; later calls repeat this
        // with no further effect.
        m_listIndex.setVisibility(View.VISIBLE);
        m_progressWheel.setVisibility(View.GONE);
        m_progressWheel.stopSpinning();
        m_imageLogo.setVisibility(View.GONE);
        ImsNews MyNews = new ImsNews();
        m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, MyNews);
        m_data.add(MyNews);
    }


    @Override
    public void onReflash() {
        // Both handlers wait 500 ms on the main thread before acting.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The header is marked complete right after the new request is queued, not when
                // its data arrives.
                SubscribeProjectListActivity.this.RefreshNewsList();
                SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                m_szTime = formatter.format(date);
                m_listIndex.ReflashComplete();
                m_listIndex.ReflashTime(m_szTime);
            }

        }, 500);
    }

    @Override
    public void onLoadMore() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Requests the next page at the current m_nStartRow. LoadMoreComplete is called at
                // once, before any response arrives.
                SubscribeProjectListActivity.this.FetchNewsList();
                m_listIndex.LoadMoreComplete();
            }

        }, 500);
    }

    /**
     * Renders m_data directly. getItem and getItemId are placeholders, so the click handler reads
     * m_data itself.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private AsyncImageLoader imageLoader;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            imageLoader = new AsyncImageLoader(context);
        }

        @Override
        public int getCount() {
            return m_data.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Row views are reused through the ViewHolder stored in the view's tag, so every
                // branch below must set each field to avoid stale state.
                convertView = mInflater.inflate(R.layout.index_news_list, null);
                holder.m_layoutnew = (LinearLayout) convertView.findViewById(R.id.layout_new);
                holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
                holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
                holder.m_textTime = (TextView) convertView.findViewById(R.id.text_time);
                holder.m_imageDetail = (ImageView) convertView.findViewById(R.id.image_detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A row is highlighted only when its index is below m_ulMatchNum and its id has not
            // been tapped. With a match count of 3, rows 0–2 start highlighted and row 3 does not.
            if (m_ulMatchNum>position) {
                if (!m_clickOnList.contains(m_data.get(position).m_ulNewsID)) {
                    holder.m_layoutnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_subscribe_new));
                } else {
                    holder.m_layoutnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_news_item));
                }
            } else {
                holder.m_layoutnew.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_news_item));
            }

            holder.m_textName.setText(m_data.get(position).m_szTitle);

            // 中央级别只显示部门，否则显示部门及省市区
            if(m_data.get(position).m_szType.equals("中央")) {
                holder.m_textType.setText(m_data.get(position).m_szDepartment);
            }else{
                // Joins four fields with single spaces, so any empty field leaves a double space
                // in the text.
                String szType = String.format("%s %s %s %s", m_data.get(position).m_szDepartment, m_data.get(position).m_szProvince, m_data.get(position).m_szCity, m_data.get(position).m_szDistrict);
                holder.m_textType.setText(szType);
            }

            holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_ulDate));

            String szPic = m_data.get(position).m_szPic.trim();
            // The placeholder is set before anything else because a reused view may still show an
            // older row's bitmap.
            holder.m_imageDetail.setImageResource(R.drawable.image_load);
            if (!"".equals(szPic)) {
                holder.m_imageDetail.setVisibility(View.VISIBLE);
                // The trimmed picture value is appended as-is to the proxy URL's u parameter.
                String szSrcPic = "http://images.example/Proxy.ashx?u=" + szPic;
                // The tag records which URL this ImageView currently wants.
                holder.m_imageDetail.setTag(szSrcPic);
                holder.m_imageDetail.setImageResource(R.drawable.image_load);
                if (!TextUtils.isEmpty(szSrcPic)) {
                    // A non-null bitmap returned here is shown at once; otherwise the placeholder
                    // stays.
                    Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
                    if (bitmap != null) {
                        holder.m_imageDetail.setImageBitmap(bitmap);
                    }
                }
            } else {
                holder.m_imageDetail.setVisibility(View.GONE);
            }
            return convertView;
        }

        private final class ViewHolder {
            public LinearLayout m_layoutnew;
            public TextView m_textName;
            public TextView m_textType;
            public TextView m_textTime;
            public ImageView m_imageDetail;
        }
    }

    //监听成功请求
    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray) {
        // A bad element is skipped by the catch, so one bad string does not stop the rest of the
        // batch.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String szPacket = jsonArray.getString(i);
                CmdPacket packet = new CmdPacket();
                packet.SetString(szPacket);
                OnC2SReceivedPacket(packet);
            } catch (Exception e) {
                continue;
            }
        }
        // One notify per batch redraws all rows appended by OnFetchNewsList.
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    //同样是请求数据，但是处理的是请求失败的时候
    @Override
    public void OnHttpRequestError(String szErrorMsg) {
        try {
            // The error text is parsed as JSON. Only a "ret" of "Empty" changes the UI: the list
            // is shown and the wheel stopped, which covers a policy with no items. Any other
            // error, or text that is not JSON, leaves the screen as it was.
            JSONObject jsonObject = new JSONObject(szErrorMsg);
            String szRet = jsonObject.getString("ret");
            if (szRet != null && szRet.equals("Empty")) {
                m_listIndex.setVisibility(View.VISIBLE);
                m_progressWheel.setVisibility(View.GONE);
                m_progressWheel.stopSpinning();
                m_imageLogo.setVisibility(View.GONE);
                if (m_adapter != null) {
                    m_adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {

        }
    }
}
