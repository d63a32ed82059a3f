/*
 * Shows the saved tab order from the SetMgr "menus" string as a draggable grid and colours the
 * current tab differently. Dragging reorders m_menuList and writes it back. A tile tap, the arrow,
 * back, or a stop records the chosen index in m_nSelectTab and m_nViewPager, which are handed to
 * SelectType. The stored string has the List.toString form, e.g. "[头条, 政策]"; each reader strips
 * the brackets and splits it on commas.
 */
package cn.zh.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.news.MainPageActivity;
import cn.zh.personal.SetMgr;

import java.util.ArrayList;

public class MenuSelectDialog extends Dialog
{
	private RelativeLayout m_layoutImageArrow;
	
	private DraggableGridView m_viewDraggable;
	private MainPageActivity m_mainPageActivity;
	private String m_szSelectMenu;
	private LayoutInflater factory;
	
	/**
	 * -1 means nothing has been chosen yet; onStop then falls back to the current tab's position.
	 */
	private int m_nViewPager = -1;
	private int m_nSelectTab = -1;
	
	/**
	 * Static, so every instance shares these and each parse overwrites them.
	 */
	static String m_menus;
	static String []m_menusList;
	
	private ArrayList<String> m_menuList = new ArrayList<String>();
	
	public MenuSelectDialog(Context context) 
	{
		super(context);
		factory = LayoutInflater.from(context);
	}
	
	/**
	 * The context must be a MainPageActivity; it is cast here and later used to build the tiles.
	 */
	public MenuSelectDialog(Context context,int theme,String szSelectMenu) 
	{
		super(context,theme);
		m_mainPageActivity = (MainPageActivity)context;
		factory = LayoutInflater.from(context);
		
		m_szSelectMenu = szSelectMenu;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(factory.inflate(R.layout.view_menu_more,null));
		
		m_layoutImageArrow = (RelativeLayout)findViewById(R.id.layout_image_arrow);
		m_viewDraggable = (DraggableGridView)findViewById(R.id.view_draggable);

		m_menus = SetMgr.GetString("menus", "");
		m_menus =  m_menus.replace("[", "");
	 	m_menus =  m_menus.replace("]", "");
	 	
	 	// "头条, 政策" splits into "头条" and " 政策", so entries keep their leading spaces, hence the
	 	// trim calls; an empty setting yields one empty entry.
	 	m_menusList = m_menus.split(",");
	 	
	 	for(String menu:m_menusList)
	 	{
	 		TextView textMenu = new TextView(m_mainPageActivity);
	 		textMenu.setBackgroundDrawable(m_mainPageActivity.getResources().getDrawable(R.drawable.selector_menu_round_sharp));
	 		textMenu.setTextSize(14.0f);
	 		textMenu.setGravity(Gravity.CENTER);
	 		textMenu.setPadding(0, 10, 0, 10);
	 		textMenu.setText(menu.trim());
	 		
	 		if(menu.trim().equals(m_szSelectMenu))
	 		{
	 			textMenu.setTextColor(m_mainPageActivity.getResources().getColor(R.color.selector_header_title_color));
	 		}
	 		else
	 		{
	 			textMenu.setTextColor(m_mainPageActivity.getResources().getColor(R.color.body_text_color));
	 		}
	 		
	 		m_viewDraggable.addView(textMenu);
	 		// Mirrors the grid order, so rearrange indices map straight onto this list.
	 		m_menuList.add(menu.trim());
	 	}
	 	
	 	m_layoutImageArrow.setOnClickListener(new View.OnClickListener() 
	 	{			
			@Override
			public void onClick(View v) 
			{
				int nCount = 0;
				
				m_menus = SetMgr.GetString("menus", "");
				m_menus =  m_menus.replace("[", "");
			 	m_menus =  m_menus.replace("]", "");
			 	
			 	m_menusList = m_menus.split(",");
			 	
			 	for(String menu:m_menusList)
			 	{
			 		nCount++;
			 		if(menu.trim().equals(m_szSelectMenu))
			 		{
			 			// nCount is 1-based, so a current tab in third place gives index 2; if the
			 			// tab is absent, both indices keep their values.
			 			m_nSelectTab = nCount - 1;
			 			m_nViewPager = nCount - 1;
			 			break;
			 		}
			 	}
			 	
				dismiss();
			}
		});
	 	
	 	m_viewDraggable.setOnRearrangeListener(new OnRearrangeListener() 
		{
			@Override
			public void onRearrange(int oldIndex, int newIndex) 
			{
				// Moves the word from oldIndex to newIndex, then saves the whole list;
				// ArrayList.toString produces the bracketed, comma-and-space form the parsers
				// expect.
				String word = m_menuList.remove(oldIndex);
				if (oldIndex < newIndex)
					m_menuList.add(newIndex, word);
				else
					m_menuList.add(newIndex, word);
				  
				SetMgr.PutString("menus",m_menuList.toString());
			}
		});
	 	
	 	m_viewDraggable.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id)
			{	
				// The grid position serves as both the tab index and the page index.
				m_nSelectTab = position;
				m_nViewPager = position;
				
				dismiss();
			}
		});
	}
	
	public void SelectType(int nViewPager,int nSelectTab)
	{
		
	}
	
	@Override
	protected void onStop()
	{
		// Runs only when neither a tile nor the arrow has set a choice.
		if(m_nSelectTab == -1)
		{
			int nCount = 0;
			m_menus = SetMgr.GetString("menus", "");
			m_menus =  m_menus.replace("[", "");
		 	m_menus =  m_menus.replace("]", "");
		 	
		 	m_menusList = m_menus.split(",");
		 	
		 	for(String menu:m_menusList)
		 	{
		 		nCount++;
		 		if(menu.trim().equals(m_szSelectMenu))
		 		{
		 			m_nSelectTab = nCount - 1;
		 			m_nViewPager = nCount - 1;
		 			break;
		 		}
		 	}
		}
		
		// Both indices are always assigned together, so their order in this call makes no
		// difference.
		SelectType(m_nSelectTab,m_nViewPager);
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back resets the choice to the current tab's position and calls SelectType, then
		// dismisses, which reaches onStop and calls SelectType again.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			int nCount = 0;
			m_menus = SetMgr.GetString("menus", "");
			m_menus =  m_menus.replace("[", "");
		 	m_menus =  m_menus.replace("]", "");
		 	
		 	m_menusList = m_menus.split(",");
		 	
		 	for(String menu:m_menusList)
		 	{
		 		nCount++;
		 		if(menu.trim().equals(m_szSelectMenu))
		 		{
		 			m_nSelectTab = nCount - 1;
		 			m_nViewPager = nCount - 1;
		 			break;
		 		}
		 	}
		 	SelectType(m_nSelectTab,m_nViewPager);
            dismiss();
            return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
}
