/*
 * Shows two list fragments in a ViewPager, favourites on page 0 and history on page 1, with two
 * text tabs that mirror the current page. onCreate finds the views, and InitViewPager then fills
 * the fragment list, installs the adapter and registers the page-change listener. Tab clicks and
 * page swipes both go through SelectTab, so the highlighted tab follows the page. The adapter
 * reads the activity's m_fragmentsList directly, so the order in which fragments are added fixes
 * the page indices.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class FavoriteHistoryActivity extends FragmentActivity
{	
	private MyApplication		m_application;
	/**
	 * The adapter's getCount and getItem read this field, so it must be filled before setAdapter
	 * is called in InitViewPager.
	 */
	private ArrayList<Fragment> m_fragmentsList;
	private ViewPager			m_viewPager;
	private MainFragmentPagerAdapter m_fragmentAdapter;
	private List<String>		m_titleList;
	private TextView			m_textFavorite;
	private TextView			m_textHistory;
	private int					m_nPosition;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_history);
		
		m_application  = (MyApplication)getApplication();
		m_viewPager    = (ViewPager)findViewById(R.id.viewpager);
		m_textFavorite = (TextView)findViewById(R.id.text_favorite);
		m_textHistory  = (TextView)findViewById(R.id.text_history);
		
		// This must exist before InitViewPager runs, because InitViewPager appends the tab titles
		// to it.
		m_titleList = new ArrayList<String>();
		
		// This runs after both tab views are found, because it calls SelectTab, which touches both
		// of them.
		InitViewPager();
		
		m_textHistory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// SelectTab is called directly so the tab state is set whether or not the pager's
				// listener fires for this change.
				m_viewPager.setCurrentItem(1);
				SelectTab(1);
			}
		});
		m_textFavorite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				m_viewPager.setCurrentItem(0);
				SelectTab(0);
			}
		});
	}
	/*******************************************************************************************************/
	// 键盘数据
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{				
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The pending transition is overridden right after finish so the screen leaves with
			// the slide-to-right animation.
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	private void InitViewPager()
	{		
		m_fragmentsList = new ArrayList<Fragment>();
		
		Fragment favoriteFragment = new NewsFavoriteListFragment();
		m_fragmentsList.add(favoriteFragment);
		m_titleList.add("我的收藏");
		Fragment historyFragment = new NewsHistoryListFragment();
		m_fragmentsList.add(historyFragment);
		m_titleList.add("历史记录");
		
		m_fragmentAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), m_fragmentsList);
		m_viewPager = (ViewPager)findViewById(R.id.viewpager);
		m_viewPager.setAdapter(m_fragmentAdapter);
		m_viewPager.setCurrentItem(0);
		// The first highlight is set explicitly because the page-change listener is only attached
		// on the next line.
		SelectTab(0);
		m_viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	// 滑动改变事件
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{
		}
		
		@Override
		public void onPageSelected(int position) 
		{		
			m_viewPager.setCurrentItem(position);	
			// This keeps the tabs in step when the user swipes rather than taps a tab.
			SelectTab(position);
			
			if (position == 0)
			{		
				m_nPosition = 0;
			}
			else if (position == 1)
			{			
				m_nPosition = 1;
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
		}
	}
	
	// Tab选中状态
	private void SelectTab(int tab_postion)
	{
		// Both tabs are cleared first, so exactly one ends up highlighted for 0 or 1, and neither
		// is highlighted for any other value. For example, 1 clears favourite and gives history
		// the selected state and the selector drawable.
		m_textFavorite.setSelected(false);
		m_textHistory.setSelected(false); 
		
		m_textFavorite.setBackgroundColor(getResources().getColor(R.color.transparent));
		m_textHistory.setBackgroundColor(getResources().getColor(R.color.transparent));
		
		switch (tab_postion) 
		{
		case 0:
			m_textFavorite.setSelected(true);
			m_textFavorite.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_shape_corner_sharp));
			break;
		case 1:
			m_textHistory.setSelected(true);
			m_textHistory.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_shape_corner_sharp));
			break;
		}
	}
	
	private class MainFragmentPagerAdapter extends FragmentPagerAdapter 
	{
		
		public MainFragmentPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		/**
		 * The fragments argument is not stored; the page contents come from the outer
		 * m_fragmentsList.
		 */
		public MainFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) 
		{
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
		public int getItemPosition(Object object) 
		{
			// The base PagerAdapter returns POSITION_UNCHANGED, so notifyDataSetChanged keeps the
			// existing page fragments in place.
			return super.getItemPosition(object);
		}
	}
}
