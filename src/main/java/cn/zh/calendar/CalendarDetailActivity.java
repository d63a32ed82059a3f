/*
 * Shows one calendar notice from the extras CalendarActivity puts on its intent (title, area,
 * time, type, remark and url) and offers two actions. The detail area opens the notice URL with a
 * VIEW intent, and the consult area opens a chat with user 101. Logged-out users are sent to Login
 * first. If that user's info is not yet held, AddTempFriend is requested, and the chat opens later
 * from OnAddTempFriend when an ADD_TEMP_FRIEND packet arrives. The activity stays registered as a
 * packet listener from onCreate until onDestroy so that reply can reach it.
 */
package cn.zh.calendar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.contact.UserChatActivity;
import cn.zh.data.ImsUserInfo;
import cn.zh.main.Login;

public class CalendarDetailActivity extends BaseActivity implements IPacketNotify
{
    private MyApplication m_application;
    private Button m_btnBack;
    private TextView m_textHeaderTitle;
    private TextView m_textArea, m_textTime, m_textStatus, m_textTitle, m_textRemark;
    private LinearLayout m_layoutDetail, m_layoutConsult;
    /**
     * These are copies of the intent extras; any missing extra stays null.
     */
    private String m_strUrl, m_strType, m_strTime, m_strArea, m_strRemark, m_strTilte;
    private ImageView m_imageStatus; 
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_calendar_detail );
        
        m_btnBack = (Button) findViewById( R.id.button_back );
        m_textHeaderTitle = (TextView) findViewById( R.id.edit_text );
        m_textHeaderTitle.setText( "项目详情" );
        m_textArea = (TextView) findViewById( R.id.text_area );
        m_textTime = (TextView) findViewById( R.id.text_time );
        m_textTitle = (TextView) findViewById( R.id.text_title );
        m_textStatus = (TextView) findViewById( R.id.text_status );
        m_textRemark = (TextView) findViewById( R.id.text_remark );
        m_imageStatus = (ImageView) findViewById( R.id.image_status ); 
        m_layoutDetail = (LinearLayout) findViewById( R.id.layout_detail );
        m_layoutConsult = (LinearLayout) findViewById( R.id.layout_consult );
        
        m_strTilte = getIntent().getStringExtra( "title" );
        m_strArea = getIntent().getStringExtra( "area" );
        m_strTime = getIntent().getStringExtra( "time" );
        m_strType = getIntent().getStringExtra( "type" );
        m_strRemark = getIntent().getStringExtra( "remark" );
        m_strUrl = getIntent().getStringExtra( "url" );
        
        m_application = (MyApplication) getApplication();
        // Registering is needed for the ADD_TEMP_FRIEND reply handled in OnC2SReceivedPacket;
        // onDestroy removes it again.
        m_application.AddPacketNotifyListener( this );
        
        // The labels are the ones CalendarActivity writes for the selected day; a null or
        // different type sets no icon.
        if ( m_strType != null )
        {
            if ( m_strType.equals( "开始" ) )
            {
                m_imageStatus.setBackgroundDrawable( getResources().getDrawable( R.drawable.start ) );
            }
            else if ( m_strType.equals( "申报中" ) )
            {
                m_imageStatus.setBackgroundDrawable( getResources().getDrawable( R.drawable.going ) );
            }
            else if ( m_strType.equals( "截止" ) )
            {
                m_imageStatus.setBackgroundDrawable( getResources().getDrawable( R.drawable.end ) );
            }
        }
        
        m_textStatus.setText( m_strType );
        m_textTitle.setText( m_strTilte );
        m_textArea.setText( m_strArea );
        m_textTime.setText( m_strTime );
        
        // A null or empty remark leaves whatever text the layout defines.
        if ( m_strRemark != null && !m_strRemark.equals( "" ) )
        {
            m_textRemark.setText( m_strRemark );
        }
        
        m_layoutDetail.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick( View arg0 )
            {
                // The system chooses which app handles the parsed URL.
                Intent intent = new Intent( "android.intent.action.VIEW" );
                intent.setData( Uri.parse( m_strUrl ) );
                startActivity( intent );
            }
            
        } );
        
        m_layoutConsult.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Chat requires a login; without one, Login is opened with the extra mark set to
                // 'login'.
                if ( m_application.IsLogin() )
                {
                    ImsUserInfo imsUserInfo = 
                            m_application.m_IMCImpl.GetUserInfo( 101L );
                    // When the user is not known locally, a temporary friend add is requested
                    // instead. The chat then opens from OnAddTempFriend once ADD_TEMP_FRIEND comes
                    // back.
                    if ( imsUserInfo != null )
                    {
                        Intent intent = 
                                new Intent( CalendarDetailActivity.this,
                                            UserChatActivity.class );
                        Bundle bundle = new Bundle();
                        // OnAddTempFriend passes the user under this same key, so both routes open
                        // the chat the same way.
                        bundle.putParcelable( "cn.zhenghe.ImsUserInfo", imsUserInfo );
                        intent.putExtras( bundle );
                        startActivity( intent );
                        overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
                    }
                    else
                    {
                        m_application.m_IMCImpl.AddTempFriend( 101L );
                    }
                }
                else
                {
                    Intent intent = new Intent( CalendarDetailActivity.this, Login.class );
                    intent.putExtra( "mark", "login" );
                    startActivity( intent );
                    overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
                }
            }
        } );
        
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
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_application.RemovePacketNotifyListener( this );
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean f = false;
        // Back is consumed so the same slide animation as the header back button plays.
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
    
    @Override
    public void OnC2SReceivedPacket( CmdPacket InCmdPacket )
    {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        
        // Only the XNS_IM namespace and its ADD_TEMP_FRIEND command are acted on here.
        if ( false == szXNS.equals( "XNS_IM" ) )
        {
            return;
        }
        
        if ( szCmd.equals( "ADD_TEMP_FRIEND" ) )
        {
            OnAddTempFriend( InCmdPacket );
        }
    }
    
    private void OnAddTempFriend( CmdPacket inCmdPacket )
    {
        // The chat opens for whatever friendid the reply names, and only if that user's info can
        // now be found; otherwise nothing happens.
        long ulFriendID = inCmdPacket.GetAttribUL( "friendid" );
        ImsUserInfo imsUserInfo = m_application.GetUserInfo( ulFriendID );
        if ( imsUserInfo != null )
        {
            Intent intent = new Intent( this, UserChatActivity.class );
            Bundle bundle = new Bundle();
            bundle.putParcelable( "cn.zhenghe.ImsUserInfo", imsUserInfo );
            intent.putExtras( bundle );
            startActivity( intent );
            overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left );
        }
    }
}
