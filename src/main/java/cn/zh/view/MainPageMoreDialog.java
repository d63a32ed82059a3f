/*
 * A popup on the main page that shows today's date and weekday, plus the notice count and first
 * notice from the list it is given. It also holds six shortcut tiles. Each tile starts an activity
 * with a slide-in transition and usually closes the dialog. The scan, notice and friend tiles
 * check login first and send logged-out users to Login, leaving the dialog open. onCreate binds
 * the views, wires every handler, then plays a fade-in on six bubble labels.
 */
package cn.zh.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.MyApplication;
import cn.zh.calendar.CalendarActivity;
import cn.zh.contact.ContactRecommendActivity;
import cn.zh.contact.QRGroupActivity;
import cn.zh.data.ImsPolicyNotify;
import cn.zh.main.Login;
import cn.zh.news.MainPageActivity;
import cn.zh.news.NewsSearchActivity;
import cn.zh.personal.NewsShakeActivity;
import cn.zh.personal.SysMsgListActivity;
import cn.zh.personal.WeixinActivity;
import cn.zh.technology.TechnologySearchActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainPageMoreDialog extends Dialog
{
	/**
	 * The constructor context, cast; it launches every activity and supplies the application for
	 * login checks.
	 */
	private MainPageActivity m_mainPageActivity;
	private MyApplication m_application;
	private LayoutInflater factory;
	
	/**
	 * Six separate instances of the same fade-in animation, one per bubble label, loaded in
	 * onCreate.
	 */
	private Animation m_popupAnim1;
	private Animation m_popupAnim2;
	private Animation m_popupAnim3;
	private Animation m_popupAnim4;
	private Animation m_popupAnim5;
	private Animation m_popupAnim6;
	
	private TextView m_textBubble1;
	private TextView m_textBubble2;
	private TextView m_textBubble3;
	private TextView m_textBubble4;
	private TextView m_textBubble5;
	private TextView m_textBubble6;
	
	private TextView m_textCalendarCount;
	private TextView m_textTime;
	private TextView m_textNotice;
	
	/**
	 * Notices for the header: the count label shows its size and the notice label shows the first
	 * entry's text.
	 */
	private List<ImsPolicyNotify> m_data;
	
	
	private LinearLayout m_layoutFriend;
	private LinearLayout m_layoutNotice;
	private LinearLayout m_layoutScan;
	private LinearLayout m_layoutSearch;
	private LinearLayout m_layoutShake;
	private LinearLayout m_layoutWechat;
	
	/**
	 * Title of the currently selected tab; it decides where the search tile leads.
	 */
	private String m_szSelectMenu;
	
	/**
	 * The context must be a MainPageActivity or the cast throws; data must be non-null because
	 * onCreate calls size on it.
	 */
	public MainPageMoreDialog(Context context,int theme,List<ImsPolicyNotify> data,String szSelectTitle)
	{
		super(context,theme);
		m_mainPageActivity = (MainPageActivity)context;
		factory = LayoutInflater.from(context);
		
		m_data = data;
		m_szSelectMenu = szSelectTitle;
	}
	/**
	 * Default theme, an empty notice list and an empty tab title, so the search tile here shows
	 * the not-supported toast.
	 */
	public MainPageMoreDialog(Context context) 
	{
		super(context);
		m_mainPageActivity = (MainPageActivity)context;
		factory = LayoutInflater.from(context);
		
		m_data = new ArrayList<ImsPolicyNotify>();
		m_szSelectMenu = "";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Views must be inflated before the findViewById calls below, which would otherwise return
		// null.
		setContentView(factory.inflate(R.layout.activity_main_more,null));
		
		// Fetched here rather than in the constructor; the login checks in the tile handlers read
		// it.
		m_application = (MyApplication)m_mainPageActivity.getApplication();
		
		m_popupAnim1 = AnimationUtils.loadAnimation(m_mainPageActivity, R.anim.bubble_fade_in);
		m_popupAnim2 = AnimationUtils.loadAnimation(m_mainPageActivity,R.anim.bubble_fade_in);
		m_popupAnim3 = AnimationUtils.loadAnimation(m_mainPageActivity,R.anim.bubble_fade_in);
		m_popupAnim4 = AnimationUtils.loadAnimation(m_mainPageActivity,R.anim.bubble_fade_in);
		m_popupAnim5 = AnimationUtils.loadAnimation(m_mainPageActivity,R.anim.bubble_fade_in);
		m_popupAnim6 = AnimationUtils.loadAnimation(m_mainPageActivity,R.anim.bubble_fade_in);

		m_textBubble1 = (TextView)findViewById(R.id.text_bubble1);
		m_textBubble2 = (TextView)findViewById(R.id.text_bubble2);
		m_textBubble3 = (TextView)findViewById(R.id.text_bubble3);
		m_textBubble4 = (TextView)findViewById(R.id.text_bubble4);
		m_textBubble5 = (TextView)findViewById(R.id.text_bubble5);
		m_textBubble6 = (TextView)findViewById(R.id.text_bubble6);
		
		m_layoutFriend = (LinearLayout)findViewById(R.id.layout_friend);
		m_layoutNotice = (LinearLayout)findViewById(R.id.layout_notice);
		m_layoutScan = (LinearLayout)findViewById(R.id.layout_scan);
		m_layoutSearch = (LinearLayout)findViewById(R.id.layout_search);
		m_layoutShake = (LinearLayout)findViewById(R.id.layout_shake);
		m_layoutWechat = (LinearLayout)findViewById(R.id.layout_wechat);
		
		m_textCalendarCount = (TextView)findViewById(R.id.text_calendar_count);
		m_textTime = (TextView)findViewById(R.id.text_date);
		m_textNotice = (TextView)findViewById(R.id.text_notice);
		
		// With an empty list the count reads 0 and the notice label keeps its layout text.
		if(m_data.size() > 0)
		{
			m_textCalendarCount.setText(m_data.size()+"");
			m_textNotice.setText(m_data.get(0).m_szNotice);
		}
		else
		{
			m_textCalendarCount.setText("0");
		}
		
		String strStartTime;
		String strWeek;
		String strTimeString;
		// Year.month.day, joined to the weekday name from CMTool by three spaces.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy.MM.dd");
		strStartTime=dateFormat.format(new Date());
		strWeek = CMTool.getWeekOfDate(new Date());
		strTimeString = String.format("%s   %s",strStartTime,strWeek);
		m_textTime.setText(strTimeString);
		
		m_layoutSearch.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v) 
			{
				// Search exists for these three tabs and, as technology search, for 供应/需求. Any
				// other tab shows a toast naming it, and the dialog stays open.
				if (m_szSelectMenu.equals("头条")||m_szSelectMenu.equals("申报")||
						m_szSelectMenu.equals("政策"))
		        {
		            Intent intent = new Intent(m_mainPageActivity, NewsSearchActivity.class);
		            m_mainPageActivity.startActivity(intent);      
		            m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);  
		           
		            dismiss();
		        } 
				else if (m_szSelectMenu.equals("供应")||m_szSelectMenu.equals("需求"))
				{
					Intent intent = new Intent(m_mainPageActivity, TechnologySearchActivity.class);
					// Passes "supply" for 供应 and "require" for 需求 under the key technologytype.
					intent.putExtra("technologytype", m_szSelectMenu.equals("供应") ? "supply" : "require");
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					dismiss();
				}
				else
				{
					Toast toast = Toast.makeText(m_mainPageActivity,
							"暂不支持"+m_szSelectMenu+"搜索",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		m_layoutScan.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Logged-in users go to QRGroupActivity and the dialog closes; others go to Login
				// with mark=login and the dialog stays open.
				if(m_application.IsLogin())
				{
					Intent intent = new Intent(m_mainPageActivity,QRGroupActivity.class);
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					dismiss();
				}
				else
				{
					Intent intent = new Intent(m_mainPageActivity,Login.class);
					intent.putExtra("mark", "login");
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_layoutNotice.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Same login gate as the scan tile, leading to the system message list.
				if(m_application.IsLogin())
				{
					Intent intent = new Intent(m_mainPageActivity,SysMsgListActivity.class);
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					dismiss();
				}
				else
				{
					Intent intent = new Intent(m_mainPageActivity,Login.class);
					intent.putExtra("mark", "login");
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_layoutWechat.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// The wechat and shake tiles need no login.
				Intent intent = new Intent(m_mainPageActivity,WeixinActivity.class);
				m_mainPageActivity.startActivity(intent);
				m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				dismiss();
			}
		});
		
		m_layoutShake.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(m_mainPageActivity,NewsShakeActivity.class);
				m_mainPageActivity.startActivity(intent);
				m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				dismiss();
			}
		});
		
		m_layoutFriend.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// Same login gate again, leading to contact recommendations.
				if(m_application.IsLogin())
				{
					Intent intent = new Intent(m_mainPageActivity,ContactRecommendActivity.class);
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					dismiss();
				}
				else
				{
					Intent intent = new Intent(m_mainPageActivity,Login.class);
					intent.putExtra("mark", "login");
					m_mainPageActivity.startActivity(intent);
					m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_textNotice.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Opens the calendar from the notice text without any login check.
				Intent intent = new Intent(m_mainPageActivity,CalendarActivity.class);
				m_mainPageActivity.startActivity(intent);
				m_mainPageActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				dismiss();
			}
		});
		
		// Runs last, once every bubble view has been bound.
		UpdateBubbles();
	}

	/**
	 * Starts the fade-in on all six bubble labels at once, each with its own Animation instance.
	 */
	private void UpdateBubbles()
	{
		m_textBubble1.startAnimation(m_popupAnim1);
		m_textBubble2.startAnimation(m_popupAnim2);
		m_textBubble3.startAnimation(m_popupAnim3);
		m_textBubble4.startAnimation(m_popupAnim4);
		m_textBubble5.startAnimation(m_popupAnim5);
		m_textBubble6.startAnimation(m_popupAnim6);
	}
	
	@Override
	protected void onStop()
	{
		// Runs on every stop, including after dismiss, before the framework's own onStop.
		SelectType();
		super.onStop();
	}
	
	public void SelectType()
	{
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes the dialog and consumes the key, so the activity underneath does not also
		// receive it.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
            dismiss();
            return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
