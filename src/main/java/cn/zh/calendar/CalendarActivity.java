/*
 * Loads a month of policy notices over HTTP, marks them on a collapsible calendar and lists the
 * ones that touch the selected day; tapping a row opens CalendarDetailActivity.
 * GetPolicyNotifyList clears m_data and queues a tagged request for the month bounds in
 * m_ulStartTime and m_ulEndTime. OnHttpRequestSuccess turns each JSON string into a CmdPacket, and
 * each FETCH_POLICY_NOTICE packet appends a notice to the sorted list. OnFetchPolicyNoticeEnd then
 * filters m_data into m_dataSelect for the adapter and repaints the calendar. UpdateUI takes date
 * changes: a new day only refilters the list, while a new month reloads it.
 */
package cn.zh.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsPolicyNotify;
import cn.zh.data.ImsPolicyNotifyComparator;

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

public class CalendarActivity extends BaseActivity implements IHttpRequest
{
    private ListView m_listCalendar;
    private Button m_btnBack;
    private TextView m_textHeaderTitle;
    private MyAdapter m_adapter;
    private RequestQueue m_queue;
    private MyApplication m_application;
    /**
     * m_data holds every notice loaded for the current month and is kept sorted; m_dataSelect
     * holds the subset for the selected day, in the order the list shows, and is what MyAdapter
     * reads.
     */
    private List<ImsPolicyNotify> m_data, m_dataSelect;
    private CollapseCalendarView mCalendarView;
    /**
     * These are the month bounds passed to GetCalendarData. They are set here for the current
     * month, and UpdateUI replaces them before reloading when another month is chosen.
     */
    private long m_ulStartTime, m_ulEndTime;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_calendar );

        m_listCalendar = (ListView) findViewById( R.id.list_calendar );
        m_btnBack = (Button) findViewById( R.id.button_back );
        m_textHeaderTitle = (TextView) findViewById( R.id.edit_text );
        m_textHeaderTitle.setText( "项目日历" );

        m_application = (MyApplication) getApplication();
        m_queue = m_application.getmRequestQueue();
        // Registers this activity as a listener on m_responseSuccess, the same object that builds
        // the calendar request; onDestroy removes it again.
        m_application.m_responseSuccess.AddPacketNotifyListener( this );

        // The calendar opens in month view on today and can be moved five years either way.
        CalendarManager manager = new CalendarManager( 
                LocalDate.now(), CalendarManager.State.MONTH, LocalDate.now().minusYears( 5 ),
                LocalDate.now().plusYears( 5 ) );

        mCalendarView = (CollapseCalendarView) findViewById( R.id.calendar );
        mCalendarView.init( manager );

        m_data = new ArrayList<ImsPolicyNotify>();
        m_dataSelect = new ArrayList<ImsPolicyNotify>();
        m_adapter = new MyAdapter();
        m_listCalendar.setAdapter( m_adapter );
        
        LocalDate localDate = LocalDate.now();
        int nYear                   = localDate.getYear();
        int nMonth             = localDate.getMonthOfYear();
        // The first load covers the current month; UpdateUI recomputes these same bounds when the
        // month changes.
        m_ulStartTime      = CMTool.getMonthStartDay( nYear, nMonth );
        m_ulEndTime        = CMTool.getMonthEndDay( nYear, nMonth );

        m_btnBack.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    finish();
                    overridePendingTransition( R.anim.in_from_left,
                            R.anim.out_to_right );
                }
            } );
        
        m_listCalendar.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> parent, View view,
                        int position, long id )
                {
                    // Positions index m_dataSelect, the same list MyAdapter draws, so the row
                    // tapped is the notice passed on.
                    ImsPolicyNotify imsPolicyNotify = m_dataSelect.get( position );
                    String strArea = String.format( "%s%s", imsPolicyNotify.m_szProvince, imsPolicyNotify.m_szCity );
                    // When province and city format to an empty string, the department with its
                    // '|' separators removed is used as the area instead. MyAdapter applies the
                    // same rule to the row.
                    if ( strArea == null || strArea.equals( "" ) )
                    {
                        imsPolicyNotify.m_szDepartment = imsPolicyNotify.m_szDepartment.replace( "|", "" );
                        strArea = imsPolicyNotify.m_szDepartment;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd" );
                    // Notice times are in seconds, so they are multiplied by 1000L to get Date
                    // milliseconds; the two dates are joined as 'yyyy.MM.dd-yyyy.MM.dd'.
                    Date start = new Date( imsPolicyNotify.m_ulStartTime * 1000L );
                    Date end = new Date( imsPolicyNotify.m_ulEndTime * 1000L );
                    String strStartTime = sdf.format( start );
                    String strEndTime = sdf.format( end );
                    String strTimeString = String.format( "%s-%s", strStartTime, strEndTime );
                    Intent intent = new Intent( CalendarActivity.this,
                            CalendarDetailActivity.class );
                    intent.putExtra( "area", strArea );
                    intent.putExtra( "time", strTimeString );
                    intent.putExtra( "url", imsPolicyNotify.m_szUrl );
                    // type carries the label UpdateListView last wrote for the selected day, and
                    // the detail screen maps it to its status icon.
                    intent.putExtra( "type", imsPolicyNotify.m_szType );
                    intent.putExtra( "title", imsPolicyNotify.m_szNotice );
                    intent.putExtra( "remark", imsPolicyNotify.m_szRemark );
                    startActivity( intent );
                    overridePendingTransition( R.anim.in_from_right,
                            R.anim.out_to_left );
                }
            } );
        
        // Starts the first load; the list stays empty until the response arrives.
        GetPolicyNotifyList();
    }
    
    private void GetPolicyNotifyList()
    {
        // Cancelling by tag first keeps a slower response for a previous month from appending its
        // notices into the freshly cleared m_data.
        m_queue.cancelAll( "calendar" );
        m_data.clear();
        JsonArrayRequest jAReq = m_application.m_responseSuccess.GetCalendarData( m_ulStartTime, m_ulEndTime );
        jAReq.setTag( "calendar" );
        m_queue.add( jAReq );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels any pending load so it is not delivered after the activity is gone.
        m_queue.cancelAll( "calendar" );
        m_application.m_responseSuccess.RemovePacketNotifyListener( this );
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean f = false;
        // Back is consumed here by returning true, so the same slide-out animation as the header
        // back button plays instead of the default transition.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        {
            finish();
            overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
            f = true;
        }
        else
        {
            f = super.onKeyDown( keyCode, event );
        }

        return f;
    }
    
    /**
     * When bDay is true, strDate is 'yyyy-MM-dd' and only the day selection changes. Otherwise its
     * first two '-' parts are read as year and month. Null or empty input is ignored.
     */
    public void UpdateUI( String strDate, boolean bDay )
    {
        if ( strDate != null && !strDate.equals( "" ) )
        {
            if ( bDay )
            {
                UpdateListView( strDate );
            }
            else
            {
                String[] asPart = strDate.split( "-" );
                int nYear             = Integer.parseInt( asPart[0] );
                int nMonth       = Integer.parseInt( asPart[1] );
                
                m_ulStartTime           = CMTool.getMonthStartDay( nYear, nMonth );
                m_ulEndTime             = CMTool.getMonthEndDay( nYear, nMonth );
                // The reload clears m_data at once, so the populateLayout call below paints the
                // new month with no notices. OnFetchPolicyNoticeEnd paints them again once the
                // response is in.
                GetPolicyNotifyList();
            }
            mCalendarView.populateLayout( m_data );
        }
    }
    
    public void OnC2SReceivedPacket( CmdPacket InCmdPacket )
    {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        // Only two commands of the XNS_IM namespace are handled here; any other packet is ignored.
        if ( szXNS.equals( "XNS_IM" ) )
        {
            if ( szCmd.equals( "FETCH_POLICY_NOTICE" ) )
            {
                OnFetchPolicyNoticeList( InCmdPacket );
            }
            else if ( szCmd.equals( "FETCH_POLICY_NOTICE_END" ) )
            {
                OnFetchPolicyNoticeEnd();
            }
        }
    }
    
    private void OnFetchPolicyNoticeList( CmdPacket InCmdPacket )
    {
        ImsPolicyNotify imsPolicyNotify = new ImsPolicyNotify();
        m_application.m_IMCImpl.PopCmdPacketToImsPolicyNotify( InCmdPacket, imsPolicyNotify );
        m_data.add( imsPolicyNotify );
        ImsPolicyNotifyComparator comparator = new ImsPolicyNotifyComparator();
        // Re-sorting after every add keeps m_data ordered by ImsPolicyNotifyComparator at each
        // step, not just at the end.
        Collections.sort( m_data, comparator );
    }
    
    /**
     * Lists the calendar's selected day after a load (today at first; a tapped day of another month
     * once its month is loaded). LocalDate.toString gives ISO "yyyy-MM-dd", the pattern
     * UpdateListView parses.
     */
    private void OnFetchPolicyNoticeEnd()
    {
        LocalDate localDate = mCalendarView.getSelectedDay();
        UpdateListView( localDate.toString() );
        mCalendarView.populateLayout( m_data );
    }
    
    private void UpdateListView( String strSelectTime )
    {
        // The selection is rebuilt from scratch on each call, so calling it twice for the same day
        // gives the same list.
        m_dataSelect.clear();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
        try
        {
            // The parsed Date is midnight of that day in the default time zone, and the checks
            // below compare it exactly with the notice timestamps.
            Date date = sdf.parse( strSelectTime );
            List<ImsPolicyNotify> dataStart = new ArrayList<ImsPolicyNotify>();
            List<ImsPolicyNotify> dataGoing = new ArrayList<ImsPolicyNotify>();
            List<ImsPolicyNotify> dataEnd = new ArrayList<ImsPolicyNotify>();
            for ( ImsPolicyNotify imsPolicyNotify : m_data )
            {
                Date start = new Date( imsPolicyNotify.m_ulStartTime * 1000L );
                Date end = new Date( imsPolicyNotify.m_ulEndTime * 1000L );
                
                // There are three exclusive cases, and start is checked first, so a notice that
                // starts and ends on that midnight counts as a start. For example, start at day 10
                // midnight and end at day 20 midnight gives a start on day 10, in progress on days
                // 11 to 19 and a deadline on day 20. Days outside that range drop the notice from
                // the list.
                if ( date.compareTo( start ) == 0 )
                {
                    // m_szType is overwritten on the shared object in m_data, so the label
                    // reflects the last day filtered; both the adapter and the detail intent read
                    // it.
                    imsPolicyNotify.m_szType = "开始";
                    dataStart.add( imsPolicyNotify );
                }
                else if ( date.compareTo( start ) > 0 && date.compareTo( end ) < 0 )
                {
                    imsPolicyNotify.m_szType = "申报中";
                    dataGoing.add( imsPolicyNotify );
                }
                else if( date.compareTo( end ) == 0 )
                {
                    imsPolicyNotify.m_szType = "截止";
                    dataEnd.add( imsPolicyNotify );
                }
            }
            
            // Deadlines come first, then starts, then notices in progress, with each group in
            // m_data's sorted order.
            for( ImsPolicyNotify imsPolicyNotify : dataEnd )
            {
                m_dataSelect.add( imsPolicyNotify );
            }
            
            for( ImsPolicyNotify imsPolicyNotify : dataStart )
            {
                m_dataSelect.add( imsPolicyNotify );
            }
            
            for( ImsPolicyNotify imsPolicyNotify : dataGoing )
            {
                m_dataSelect.add( imsPolicyNotify );
            }
            
            // Tells the ListView that m_dataSelect changed, so MyAdapter redraws the rows.
            m_adapter.notifyDataSetChanged();
        }
        catch ( ParseException e )
        {
            e.printStackTrace();
        }
    }

    @Override
    public void OnHttpRequestSuccess( JSONArray jsonArray )
    {
        // Each array element is a packet string. One that fails to parse or dispatch is skipped
        // without stopping the others.
        for ( int i = 0; i < jsonArray.length(); i++ )
        {
            try
            {
                String strData = jsonArray.getString( i );
                CmdPacket cmdPacket = new CmdPacket();
                cmdPacket.SetString( strData );
                OnC2SReceivedPacket( cmdPacket );
            }
            catch ( Exception e )
            {
                
            }
        }
        
        // This runs after the loop in every case, so the list and calendar refresh even when no
        // FETCH_POLICY_NOTICE_END packet arrived. If one did arrive, the refresh simply runs
        // twice.
        OnFetchPolicyNoticeEnd();
    }

    @Override
    public void OnHttpRequestError( String szErrorMsg )
    {
        
    }
    
    private class MyAdapter extends BaseAdapter
    {
        private ViewHolder holder = null;

        public int getCount()
        {
            return m_dataSelect.size();
        }

        public Object getItem( int position )
        {
            return null;
        }

        public long getItemId( int position )
        {
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            ImsPolicyNotify imsPolicyNotify = m_dataSelect.get( position );
            
            // Views are inflated once per recycled row and their holder is kept in the tag, so
            // later calls reuse the cached lookups.
            holder = null;
            if ( convertView == null )
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from( CalendarActivity.this ).
                                   inflate( R.layout.calendar_item, null );

                holder.m_textName   = (TextView) convertView.findViewById( R.id.text_name );
                holder.m_textArea   = (TextView) convertView.findViewById( R.id.text_area );
                holder.m_textTime   = (TextView) convertView.findViewById( R.id.text_time );
                holder.m_textStatus = (TextView) convertView.findViewById( R.id.text_status );
                holder.m_imageStatus = (ImageView) convertView.findViewById( R.id.image_status );
                convertView.setTag( holder );
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.m_textName.setText( imsPolicyNotify.m_szNotice );
            String strArea = String.format( "%s%s", imsPolicyNotify.m_szProvince, imsPolicyNotify.m_szCity );
            if ( strArea == null || strArea.equals( "" ) )
            {
                imsPolicyNotify.m_szDepartment = imsPolicyNotify.m_szDepartment.replace( "|", "" );
                holder.m_textArea.setText( imsPolicyNotify.m_szDepartment );
            }
            else
            {
                holder.m_textArea.setText( strArea );
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.MM.dd" );
            Date start = new Date( imsPolicyNotify.m_ulStartTime * 1000L );
            Date end = new Date( imsPolicyNotify.m_ulEndTime * 1000L );
            String strStartTime = sdf.format( start );
            String strEndTime = sdf.format( end );
            String strTimeString = String.format( "%s-%s", strStartTime, strEndTime );
            holder.m_textTime.setText( strTimeString );
            holder.m_textStatus.setText( imsPolicyNotify.m_szType );
            // The three labels written by UpdateListView choose the status icon; any other value
            // leaves the icon's background untouched.
            if ( imsPolicyNotify.m_szType != null )
            {
                if ( imsPolicyNotify.m_szType.equals( "开始" ) )
                {
                    holder.m_imageStatus.setBackgroundDrawable( getResources().getDrawable( R.drawable.start ) );
                }
                else if ( imsPolicyNotify.m_szType.equals( "申报中" ) )
                {
                    holder.m_imageStatus.setBackgroundDrawable( getResources().getDrawable( R.drawable.going ) );
                }
                else if ( imsPolicyNotify.m_szType.equals( "截止" ) )
                {
                    holder.m_imageStatus.setBackgroundDrawable( getResources().getDrawable( R.drawable.end ) );
                }
            }

            return convertView;
        }

        private class ViewHolder
        {
            public TextView m_textName, m_textArea, m_textTime, m_textStatus;
            public ImageView m_imageStatus; 
        }
    }

}
