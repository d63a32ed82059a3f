/*
 * Hosts a two-page ViewPager with two text tabs that mirror the current page: page 0 is policy
 * subscriptions and page 1 is project follows. Tab clicks move the pager. The page-change listener
 * highlights the matching tab and stores the page in m_nPosition. The add button reads m_nPosition
 * to open the matching subscribe screen, or opens the login screen when the user is not logged in.
 * Transitions are applied through getParent(), so the activity expects to run inside a parent
 * activity.
 */
package cn.zh.subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.main.Login;

import java.util.ArrayList;
import java.util.List;

public class SubscribeActivity extends FragmentActivity{
	private MyApplication  m_application;
	private List<String> m_titleList;
	private ArrayList<Fragment> m_fragmentsList;		//Fragment列表
	private MainFragmentPagerAdapter m_fragmentAdapter;
    private ViewPager m_viewPager;           //viewpager对象
    private TextView m_textPolicy;
	private TextView m_textProject;
	private Button m_btnAdd;
	/**
	 * Index of the page last reported by onPageSelected. It stays 0 until a page change is
	 * reported, which matches the initial page.
	 */
	private int m_nPosition;
    public SubscribeActivity(){
		super();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_subscribe);
		m_application = (MyApplication)this.getApplication();
		m_viewPager = (ViewPager)findViewById(R.id.viewpager);
		m_textPolicy = (TextView)findViewById(R.id.text_policy);
		m_textProject = (TextView)findViewById(R.id.text_project);
		m_btnAdd = (Button)findViewById(R.id.btn_add);
		m_titleList = new ArrayList<String>();
		// InitViewPager also sets the first tab highlight, so the tab views must be looked up
		// before this call.
		InitViewPager();
		m_textProject.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setCurrentItem to a different page fires onPageSelected, and that is what
				// updates m_nPosition. SelectTab here only refreshes the highlight directly.
				m_viewPager.setCurrentItem(1);
				SelectTab(1);
			}
		});

		m_textPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_viewPager.setCurrentItem(0);
				SelectTab(0);
			}
		});
		m_btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logged-in users go to the subscribe screen for the current page. Everyone else
				// goes to login, with the extra mark set to login.
				if(m_application.IsLogin()){
					if(m_nPosition == 0){
						Intent intent = new Intent(SubscribeActivity.this,SubscribeNewsActivity.class);
						startActivity(intent);
						getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if(m_nPosition == 1){
						Intent intent = new Intent(SubscribeActivity.this,SubscribeProjectActivity.class);
						startActivity(intent);
						getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}

				}else{
					
					Intent intent = new Intent(SubscribeActivity.this,Login.class);
					intent.putExtra("mark", "login");
					startActivity(intent);
					getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}
	
	
	//初始化Viewpager页
      private void InitViewPager() {
    	  // Fragment order and title order must match the page indexes used by the tabs and by
    	  // m_nPosition: 0 is the news subscription list and 1 is the project list.
    	  m_fragmentsList = new ArrayList<Fragment>();
    	  Fragment newsAlertFragment= new SubscribeNewsListFragment();
    	  m_fragmentsList.add(newsAlertFragment);
    	  m_titleList.add("政策订阅");
    	  Fragment projectFragment= new SubscribeProjectListFragment();
    	  m_fragmentsList.add(projectFragment);
    	  m_titleList.add("项目关注");

          // The adapter reads the activity's m_fragmentsList rather than the list passed in, so
          // that field must be filled before the pager asks for pages.
          m_fragmentAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), m_fragmentsList);

          m_viewPager = (ViewPager) findViewById(R.id.viewpager);
          m_viewPager.setAdapter(m_fragmentAdapter); 
          m_viewPager.setCurrentItem(0);                   //初始化显示第一个页面
          // This runs before the page listener is attached, so the initial tab highlight has to be
          // set explicitly here.
          SelectTab(0);
          m_viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
      }
      
      /**
       * Clears both tabs to a transparent background. Then only the tab for tab_postion gets the
       * selected state and the corner drawable; any other value leaves both tabs plain.
       */
      private void SelectTab(int tab_postion) {
          m_textPolicy.setSelected(false);
          m_textProject.setSelected(false);
          m_textPolicy.setBackgroundColor(getResources().getColor(R.color.transparent));
          m_textProject.setBackgroundColor(getResources().getColor(R.color.transparent));
          if(tab_postion == 0){
        	  m_textPolicy.setSelected(true);
        	  m_textPolicy.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_shape_corner_sharp));
          }
          else if(tab_postion == 1){
        	  m_textProject.setSelected(true);
        	  m_textProject.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_shape_corner_sharp));
          }
      }
      public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
  		@Override
  		public void onPageScrollStateChanged(int arg0) {
  			
  		}

  		@Override
  		public void onPageScrolled(int arg0, float arg1, int arg2) {
  			
  		}

  		@Override
  		public void onPageSelected(int position) {
  			m_viewPager.setCurrentItem(position);
    		SelectTab(position);
    		// Only pages 0 and 1 update m_nPosition, which the add button uses to pick its target
    		// screen.
    		if(position == 0){
    			m_nPosition = 0;
    		}else if(position == 1){
    			m_nPosition = 1;
    		}
  		}
  		
  	}
      
      /**
       * Serves pages straight from the activity's m_fragmentsList. Both constructors only pass the
       * FragmentManager to the base class.
       */
      private class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    		public MainFragmentPagerAdapter(FragmentManager fm) {
    			super(fm);
    		}
    		
    		public MainFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
    			super(fm);
    		}
    		
    		@Override
    		public int getCount()
    		{
    			return m_fragmentsList.size();
    		}
    		
    		@Override
    		public Fragment getItem(int arg0)
    		{
    			return m_fragmentsList.get(arg0);
    		}
    		
    		@Override
    		public int getItemPosition(Object object){
    		    return super.getItemPosition(object);
    		}
    	}
}
