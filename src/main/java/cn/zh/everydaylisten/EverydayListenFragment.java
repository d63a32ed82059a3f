/*
 * A fragment that shows a paged list of daily-listen audio entries fetched over HTTP and controls
 * their playback through a binder from the bound NatureService. Showing the fragment, pulling to
 * refresh or loading more calls FetchEveryDayListenList, which queues a Volley request tagged
 * "everydaylistenlist". OnHttpRequestSuccess turns each returned string into a CmdPacket,
 * OnC2SReceivedPacket keeps the matching command, and OnFetchEveryDayListenList appends one entry
 * to m_dataEveryDay before the adapter redraws. The buttons and row clicks pass that same list and
 * the index m_currentMusic to the binder. ProgressReceiver broadcasts then update the seek bar,
 * the time labels and the highlighted row. m_natureBinder is only set once onServiceConnected
 * fires after bindService.
 */
package cn.zh.everydaylisten;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsEverydayListen;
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

/**
 * Acts as the list's refresh and load-more listener, the HTTP result callback and the click
 * handler for the three player buttons.
 */
public class EverydayListenFragment extends Fragment implements ReFlashListView.IReflashListener, IHttpRequest, View.OnClickListener {

    public static final String TAG = "cn.zh.everydaylisten.EVERYDAY_MUSIC_VIEW_ACTIVITY_MUSIC";
    public static final String CURRENT_MUSIC = "cn.zh.everydaylisten.CURRENT_MUSIC";
    /**
     * Both keys are read from the host activity's intent in onCreateView as millisecond values.
     */
    public static final String CURRENT_POSITION = "cn.zh.everydaylisten.CURRENT_POSITION";
    public static final String MUSIC_LENGTH = "cn.zh.everydaylisten.MUSIC_LENGTH";

    /**
     * Index into m_dataEveryDay of the selected track, set by row clicks and by
     * UPDATE_CURRENT_MUSIC broadcasts; the adapter highlights this row.
     */
    private int m_currentMusic = 0;
    private MyAdapter m_adapter;
    private SeekBar m_pbDuration;
    private CircleImageView m_civTest;
    private TextView m_tvDuration;
    private TextView m_tvTimeElapsed;
    /**
     * Last reported playback position in milliseconds, passed as the start offset when play
     * resumes a track.
     */
    private int m_currentPosition = 0;
    private int m_currentMax;
    private ImageView m_btnStartStop;
    private ImageView m_btnNext;
    private ImageView m_btnPrevious;
    private ReFlashListView m_listIndex;
    private NatureService.NatureBinder m_natureBinder;
    private ProgressReceiver m_progressReceiver;

    /**
     * Paging window: FetchEveryDayListenList asks for m_nRowCount rows from m_nStartRow and then
     * advances the start, so successive calls request 0, 10, 20 and so on.
     */
    private int m_nStartRow = 0;
    private int m_nRowCount = 10;

    private ProgressBar m_progress;
    private TextView m_textLoad;
    private ImageView m_imageLogo;
    private ProgressWheel m_progressWheel;

    /**
     * Set true once the first list response or error arrives, so a recreated view skips the
     * loading spinner and shows the list at once.
     */
    private boolean m_bRunning = false;

    private MyApplication m_application;
    private RequestQueue m_queue;

    private String m_szTime;

    /**
     * The track list shared by the adapter, the receiver and every binder call.
     */
    private List<ImsEverydayListen> m_dataEveryDay;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            m_natureBinder = (NatureService.NatureBinder) service;
        }
    };

    /**
     * Binding goes through the application context, and onDestroyView unbinds through the same
     * context; BIND_AUTO_CREATE starts the service if it is not running.
     */
    private void connectToNatureService() {
        Intent toNatureService = new Intent(getActivity().getApplicationContext(), NatureService.class);
        getActivity().getApplicationContext().bindService(toNatureService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host activity's application to be a MyApplication, which supplies the
        // request queue and the packet listener registry.
        m_application = (MyApplication) getActivity().getApplication();
        if (m_dataEveryDay == null) {
            m_dataEveryDay = new ArrayList<>();
        }
        m_adapter = new MyAdapter(getActivity());
        // Builds the last-updated label for the pull-to-refresh header; onReflash rebuilds it
        // after each refresh.
        SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        m_szTime = format.format(date);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_everyday_listen_view, container, false);

        m_queue = m_application.getmRequestQueue();

        // Registers for decoded packets; onDestroyView removes this listener again.
        m_application.m_responseSuccess.AddPacketNotifyListener(this);

        connectToNatureService();

        m_civTest = (CircleImageView) rootView.findViewById(R.id.civ_test);
        m_tvDuration = (TextView) rootView.findViewById(R.id.tvDuration);
        m_pbDuration = (SeekBar) rootView.findViewById(R.id.pbDuration);
        m_tvTimeElapsed = (TextView) rootView.findViewById(R.id.tvTimeElapsed);
        m_btnStartStop = (ImageView) rootView.findViewById(R.id.btnStartStop);
        m_btnNext = (ImageView) rootView.findViewById(R.id.btnNext);
        m_btnPrevious = (ImageView) rootView.findViewById(R.id.btnPrevious);
        m_listIndex = (ReFlashListView) rootView.findViewById(R.id.listen);
        m_progress = (ProgressBar)rootView.findViewById(R.id.progress);
        m_progressWheel = (ProgressWheel)rootView.findViewById(R.id.progressBarTwo);
        m_textLoad = (TextView)rootView.findViewById(R.id.text_load);
        m_imageLogo = (ImageView)rootView.findViewById(R.id.image_logo);

        // Before any response has arrived the spinner runs; after that the loading views are
        // hidden and the list is shown directly.
        if (!m_bRunning) {
            m_progressWheel.resetCount();
            m_progressWheel.spin();
        } else {
            m_progress.setVisibility(View.GONE);
            m_progressWheel.setVisibility(View.GONE);
            m_textLoad.setVisibility(View.GONE);
            m_imageLogo.setVisibility(View.GONE);
            m_listIndex.setVisibility(View.VISIBLE);
        }

        // The length is in milliseconds while the seek bar works in seconds: 185000 ms gives a max
        // of 185 and the label "03:05".
        int currentDuration = getActivity().getIntent().getIntExtra(MUSIC_LENGTH, 0);
        m_tvDuration.setText(FormatHelper.formatDuration(currentDuration));
        m_pbDuration.setMax(currentDuration / 1000);


        m_currentPosition = getActivity().getIntent().getIntExtra(CURRENT_POSITION, 0);
        m_pbDuration.setProgress(m_currentPosition / 1000);
        m_tvTimeElapsed.setText(FormatHelper.formatDuration(m_currentPosition));

        m_btnStartStop.setOnClickListener(this);
        m_btnNext.setOnClickListener(this);
        m_btnPrevious.setOnClickListener(this);
        m_listIndex.ReflashTime(m_szTime);
        m_listIndex.SetInterface(this);
        m_listIndex.setAdapter(m_adapter);
        m_pbDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
            }//用户停止拖动进度条
            public void onStartTrackingTouch(SeekBar bar) {
            }//用户开始拖动进度条
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {//用户拖动进度条过程中
                if (fromUser) {//判断改变是否由用户引起的
                    // The progress is in seconds, matching the bar's max, and is passed on
                    // unchanged.
                    m_natureBinder.changeProgress(progress);//如果由用户引起，将播放进度跳转
                }
            }
        });
        m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Shifts the list position down by one, so the row at position 1 maps to entry 0
                // of m_dataEveryDay.
                m_currentMusic = position - 1;
                if (m_dataEveryDay != null) {
                    // A row click always starts the chosen track from offset 0.
                    m_natureBinder.startPlay(m_currentMusic, 0, m_dataEveryDay);
                    if (m_natureBinder.isPlaying()) {
                        m_btnStartStop.setBackgroundResource(R.drawable.pause);
                        m_civTest.resetRoatate();
                        m_civTest.roatateStart();
                    }
                }
            }
        });

        return rootView;
    }

    public void onResume() {
        super.onResume();
        // Registers the progress receiver unless one is already registered.
        registerReceiver();
        if(m_natureBinder != null) {
            if( m_natureBinder.isPlaying()) {
                m_btnStartStop.setBackgroundResource(R.drawable.pause);
            } else {
                m_btnStartStop.setBackgroundResource(R.drawable.play);
            }
            m_natureBinder.notifyActivity();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Fetches the first page only when the fragment becomes visible and no entries are loaded,
        // by posting message 0 to m_Handler.
        if (isVisibleToUser && (m_dataEveryDay == null || m_dataEveryDay.size() == 0)) {
            m_Handler.obtainMessage(0).sendToTarget();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Message 0 resets paging to rows 0 to 10, cancels pending list requests so stale responses
     * cannot append, fetches, and reattaches the adapter.
     */
    Handler m_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    m_nStartRow = 0;
                    m_nRowCount = 10;
                    if (m_dataEveryDay == null) {
                        m_dataEveryDay = new ArrayList<>();
                    }
                    m_queue.cancelAll("everydaylistenlist");
                    FetchEveryDayListenList();
                    m_listIndex.setAdapter(m_adapter);
                }
                break;
                default: {

                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    public void onDestroyView() {
        super.onDestroyView();
        // Playback stops when the view goes away, and the button is reset to the play image.
        if(m_natureBinder != null && m_natureBinder.isPlaying()) {
            m_natureBinder.stopPlay(m_dataEveryDay);
            m_btnStartStop.setBackgroundResource(R.drawable.play);
        }
        // The field is cleared after unregistering so that the next onResume registers a fresh
        // receiver.
        getActivity().getApplicationContext().unregisterReceiver(m_progressReceiver);
        m_progressReceiver = null;
        if(m_natureBinder !=null) {
            getActivity().getApplicationContext().unbindService(serviceConnection);
        }

        // Drops any list requests still in flight for this view.
        m_queue.cancelAll("everydaylistenlist");

        m_application.m_responseSuccess.RemovePacketNotifyListener(this);
    }

    /////////**********************注册广播***********************//////////
    private void registerReceiver() {
        // Guard against registering twice, since onResume runs on every return to the fragment.
        if (m_progressReceiver != null) {
            return;
        }
        m_progressReceiver = new ProgressReceiver();
        IntentFilter filter = new IntentFilter();
        // These are the three actions that ProgressReceiver handles.
        filter.addAction(NatureService.UPDATE_PROGRESS);
        filter.addAction(NatureService.UPDATE_DURATION);
        filter.addAction(NatureService.UPDATE_CURRENT_MUSIC);
        getActivity().getApplicationContext().registerReceiver(m_progressReceiver, filter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        this.getActivity().getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnPrevious: {
                // Going back is refused at index 0; any other index asks the binder to step to the
                // previous track.
                if (m_currentMusic != 0 && m_dataEveryDay != null) {
                    m_natureBinder.toPrevious(m_dataEveryDay);
                    m_btnStartStop.setBackgroundResource(R.drawable.pause);
                    m_civTest.resetRoatate();
                    m_civTest.roatateStart();
                } else {
                    Toast.makeText(getActivity(), "向前已无音频。", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.btnStartStop: {

                // play toggles between stopping and starting, and the button image and disc
                // rotation then follow the binder's reported state.
                play(m_currentMusic, v.getId());
                if (m_natureBinder.isPlaying()) {
                    m_btnStartStop.setBackgroundResource(R.drawable.pause);
                    m_civTest.roatateStart();
                } else {
                    m_btnStartStop.setBackgroundResource(R.drawable.play);
                    m_civTest.roatatePause();
                }
            }
            break;
            case R.id.btnNext: {
                // Allowed only when an entry exists after the current one: with 10 entries and
                // index 9, 10 < 10 fails and the toast asks the user to load more.
                if (m_currentMusic + 1 < m_dataEveryDay.size()) {
                    play(m_currentMusic, v.getId());
                    if (m_natureBinder != null && m_dataEveryDay != null) {
                        m_natureBinder.toNext(m_dataEveryDay);
                        m_btnStartStop.setBackgroundResource(R.drawable.pause);
                        m_civTest.resetRoatate();
                        m_civTest.roatateStart();
                    }
                } else {
                    Toast.makeText(getActivity(), "没有更多的音频,请下拉请加载。", Toast.LENGTH_SHORT).show();
                }
            }

            break;
            default: {

            }
        }
    }

    /**
     * Toggles playback: a playing binder is stopped; otherwise the track at position starts from
     * m_currentPosition, so it resumes from the last broadcast position.
     */
    private void play(int position, int id) {
        if (m_dataEveryDay != null) {
            if (m_natureBinder.isPlaying()) {
                m_natureBinder.stopPlay(m_dataEveryDay);
                m_btnStartStop.setBackgroundResource(R.drawable.play);
            } else {
                m_natureBinder.startPlay(position, m_currentPosition, m_dataEveryDay);
                m_btnStartStop.setBackgroundResource(R.drawable.pause);
            }
        }
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            // The count comes from the shared list, which onCreate always creates before the
            // adapter is attached.
            return m_dataEveryDay.size();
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
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses the holder stored in a recycled row's tag, so findViewById only runs for
            // newly inflated rows.
            ViewHolder holder = null;
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.listen_item, null);
                holder.m_layoutBackground = (LinearLayout)convertView.findViewById(R.id.layout_background);
                holder.m_title = (TextView)convertView.findViewById(R.id.title);
                holder.m_duration = (TextView)convertView.findViewById(R.id.duration);
                holder.m_artist = (TextView)convertView.findViewById(R.id.artist);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The duration view shows the entry's creation time text, not a track length.
            holder.m_duration.setText(m_dataEveryDay.get(position).m_szCreatedTime);
            holder.m_artist.setText(m_dataEveryDay.get(position).m_szSourceForm);
            holder.m_title.setText(m_dataEveryDay.get(position).m_szTitle);

            // The row at m_currentMusic gets the pressed color; every other row gets the default
            // selector.
            if (m_currentMusic == position) {
                holder.m_layoutBackground.setBackgroundResource(R.color.item_press_background);
            } else {
                holder.m_layoutBackground.setBackgroundResource(R.drawable.selector_shape_round_sharp_no_border);
            }
            return convertView;
        }

        private final class ViewHolder {
            public LinearLayout m_layoutBackground;
            public TextView m_duration;
            public TextView m_title;
            public TextView m_artist;

        }
    }

    class ViewHolder {
        TextView m_title, m_duration, m_artist;

        public ViewHolder(TextView pTitle, TextView pDuration, TextView pArtist) {
            m_title = pTitle;
            m_duration = pDuration;
            m_artist = pArtist;
        }
    }

    /**
     * The start row advances as soon as the request is built, so the next call asks for the
     * following page; the tag lets m_Handler and onDestroyView cancel the request.
     */
    private void FetchEveryDayListenList() {
        JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetEveryDayListenList(m_nStartRow, m_nRowCount);
        m_nStartRow += m_nRowCount;
        jsonArrayRequest.setTag("everydaylistenlist");
        m_queue.add(jsonArrayRequest);
    }

    /**
     * Clears the list and redraws it before fetching, so old entries vanish while the first page
     * of 10 is requested from row 0.
     */
    private void RefreshEveryDayListenList() {
        m_nStartRow = 0;
        m_dataEveryDay.clear();
        m_adapter.notifyDataSetChanged();
        FetchEveryDayListenList();
    }

    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        // Only packets in the XNS_IM namespace with the FETCH_EVERYDAYLISTEN_LIST command are
        // handled; all others are ignored.
        if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_EVERYDAYLISTEN_LIST")) {
            OnFetchEveryDayListenList(InCmdPacket);
        }
    }

    private void OnFetchEveryDayListenList(CmdPacket InCmdPacket) {
        // The first packet ends the loading state, hiding the spinner and showing the list.
        m_bRunning = true;
        m_progressWheel.stopSpinning();
        m_progress.setVisibility(View.GONE);
        m_progressWheel.setVisibility(View.GONE);
        m_textLoad.setVisibility(View.GONE);
        m_imageLogo.setVisibility(View.GONE);
        m_listIndex.setVisibility(View.VISIBLE);

        String szRet = InCmdPacket.GetAttrib("ret");
        // A packet whose ret attribute is "empty" adds nothing; any other packet is decoded into
        // exactly one new entry appended to the list.
        if (!szRet.equals("empty")) {
            ImsEverydayListen imsEverydayListen = new ImsEverydayListen();
            m_application.m_IMCImpl.PopCmdPacketToImsEverydayListen(InCmdPacket, imsEverydayListen);
            m_dataEveryDay.add(imsEverydayListen);
        }
    }




    @Override
    public void onReflash() {
        // Waits 500 ms on a main-thread handler before refreshing, so the header animation stays
        // visible briefly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RefreshEveryDayListenList();
                // After the list is replaced, playback stops and both the index and the position
                // return to 0, so later calls start from the new first entry.
                if (m_natureBinder.isPlaying() && m_dataEveryDay != null) {
                    m_natureBinder.stopPlay(m_dataEveryDay);
                    m_btnStartStop.setBackgroundResource(R.drawable.play);
                    m_civTest.roatatePause();
                    m_civTest.resetRoatate();
                    m_currentMusic = 0;
                    m_currentPosition = 0;
                }
                SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                m_szTime = format.format(date);
                // Closes the pull header, then shows the new update time.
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
                // Requests the next page from the already advanced start row and hides the
                // load-more footer.
                FetchEveryDayListenList();
                m_listIndex.LoadMoreComplete();
            }
        }, 500);
    }

    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray) {
        // Each array element is one packet string; an exception on one element is swallowed, so
        // the remaining elements are still processed.
        for (int i = 0; i < jsonArray.length(); ++ i) {
            try {
                String szRsp = jsonArray.getString(i);
                CmdPacket cmdPacket = new CmdPacket();
                cmdPacket.SetString(szRsp);
                OnC2SReceivedPacket(cmdPacket);
            } catch(Exception e) {
            }
        }

        // Redraws once after the whole batch instead of once per appended entry.
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnHttpRequestError(String szErrorMsg) {

        try {
            // The error text is parsed as JSON; a ret of "Empty" only triggers a redraw, and text
            // that fails to parse is ignored.
            JSONObject json = new JSONObject(szErrorMsg);
            String szRet = json.getString("ret");
            if (szRet != null && szRet.equals("Empty")) {
                if (m_adapter != null) {
                    m_adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {

        }
        // Whatever the error, the loading state ends and the list is shown, as on success.
        m_bRunning = true;
        m_progressWheel.stopSpinning();
        m_progress.setVisibility(View.GONE);
        m_progressWheel.setVisibility(View.GONE);
        m_textLoad.setVisibility(View.GONE);
        m_imageLogo.setVisibility(View.GONE);
        m_listIndex.setVisibility(View.VISIBLE);
    }

    /**
     * 接收播放进度、时长和当前曲目的广播
     *
     */
    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NatureService.UPDATE_PROGRESS.equals(action)) {
                int progress = intent.getIntExtra(NatureService.UPDATE_PROGRESS, 0);
                // Zero values are ignored, so a zero update does not reset the labels; the
                // position is stored in milliseconds and shown on the bar in seconds.
                if (progress > 0) {
                    m_currentPosition = progress;
                    m_tvTimeElapsed.setText(FormatHelper.formatDuration(progress));
                    m_pbDuration.setProgress(progress / 1000);
                }
            } else if (NatureService.UPDATE_CURRENT_MUSIC.equals(action)) {
                // Redrawing moves the highlight to the new index, and setSelection scrolls to that
                // index.
                m_currentMusic = intent.getIntExtra(NatureService.UPDATE_CURRENT_MUSIC, 0);
                m_adapter.notifyDataSetChanged();
                m_listIndex.setSelection(m_currentMusic);
            } else if (NatureService.UPDATE_DURATION.equals(action)) {
                // The duration arrives in milliseconds; the label shows it as mm:ss and the bar's
                // max is set in whole seconds.
                m_currentMax = intent.getIntExtra(NatureService.UPDATE_DURATION, 0);
                int duration = intent.getIntExtra(NatureService.UPDATE_DURATION, 0);
                m_tvDuration.setText(FormatHelper.formatDuration(duration));
                int progress = m_currentMax / 1000;
                m_pbDuration.setMax(m_currentMax / 1000);
            }
        }
    }
}
