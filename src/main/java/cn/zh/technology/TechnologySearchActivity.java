/*
 * Searches technology supply or demand listings by keyword and shows the results as a paged list.
 * onCreate reads the "technologytype" and "key" extras and registers this activity for server
 * packets. When no key is given, it shows seven random keyword bubbles instead of the list. A
 * search button press or a bubble tap calls RefreshTechnologyList, which resets paging and calls
 * FetchTechnologyList to send a SearchTechnology request. Results arrive later through
 * OnC2SReceivedPacket: each non-empty packet becomes one record in m_data, which MyAdapter
 * renders, and an idle scroll to the footer requests the next page.
 */
package cn.zh.technology;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsTechnologyInfo;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TechnologySearchActivity extends BaseActivity implements IPacketNotify
{
	/**
	 * Holds the packet listener registration and m_IMCImpl, which sends search requests and
	 * converts reply packets into records.
	 */
	MyApplication m_application;
	
	private Button m_btnBack, m_btnSearch;
	private EditText m_editSearch;
	private TextView m_textTitle;
	private ListView	m_listIndex;	
	private View				m_viewMore;
	private GifView  		m_viewLoad;	
	private MyAdapter   m_adapter;
	
	/**
	 * m_szType is fixed in onCreate to "cg" or "xq" from the technology type. m_szKey is re-read
	 * from the edit box on every fetch, so the edit box is the real source of the search text.
	 */
	private String m_szKey, m_szType, m_szTechnologyType;
	/**
	 * Records appended in arrival order; MyAdapter and the item click handler both index this list
	 * directly by position.
	 */
	private List<ImsTechnologyInfo> 	m_data = new ArrayList<ImsTechnologyInfo>();
	
	/**
	 * Offset of the next page to request. It advances when a request is sent, not when a reply
	 * arrives, so successive fetches ask for rows 0, 7, 14 and so on.
	 */
	private int  m_nStartRow = 0;	
	private int  m_nRowCount = 7;	
	
	private Animation m_popupAnim;	
	private Animation m_popupAnim100;
	private Animation m_popupAnim200;
	private Animation m_popupAnim300;
	private RelativeLayout m_layoutBubbleIn;	// 气泡动画图层
	
	private LinearLayout 	m_layoutBubbles;  // 气泡键盘Layout
	
	private TextView  m_textBubble1, m_textBubble2, m_textBubble3, m_textBubble4, m_textBubble5, m_textBubble6, m_textBubble7;		// 气泡
	/**
	 * The seven bubble views in on-screen order; UpdateBubbles fills them by index from its seven
	 * picked keywords, so the two counts must stay equal.
	 */
	private TextView  m_allBubbles[] = new TextView[7];
	private Button    m_btnChange;		// 换一批按钮
	
	/**
	 * Keyword pool for the bubbles. UpdateBubbles picks seven distinct entries, so this array must
	 * keep at least seven items or its selection loop never ends.
	 */
	private String m_ranmdonKeys[] = {"云计算", "物联网","微信","石墨烯","能源","海洋","激光","材料","生物"};
	private Random m_random = new Random();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_search);

		m_listIndex = (ListView) findViewById(R.id.list_news);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnSearch = (Button) findViewById(R.id.button_search);
		m_editSearch  =(EditText) findViewById(R.id.edit_search);
		m_layoutBubbles = (LinearLayout) findViewById(R.id.layout_bubbles);
		m_btnChange = (Button)findViewById(R.id.btn_change);
				
		m_layoutBubbleIn = (RelativeLayout) findViewById(R.id.layout_bubble_in);
		
		m_popupAnim = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in);
		m_popupAnim100 = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in_100);
		m_popupAnim200 = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in_200);
		m_popupAnim300 = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in_300);
	    
		m_textBubble1 = (TextView) findViewById(R.id.text_bubble1);
		m_textBubble2 = (TextView) findViewById(R.id.text_bubble2);
		m_textBubble3 = (TextView) findViewById(R.id.text_bubble3);
		m_textBubble4 = (TextView) findViewById(R.id.text_bubble4);
		m_textBubble5 = (TextView) findViewById(R.id.text_bubble5);
		m_textBubble6 = (TextView) findViewById(R.id.text_bubble6);
		m_textBubble7 = (TextView) findViewById(R.id.text_bubble7);
		
		m_allBubbles[0] = m_textBubble1;
		m_allBubbles[1] = m_textBubble2;
		m_allBubbles[2] = m_textBubble3;
		m_allBubbles[3] = m_textBubble4;
		m_allBubbles[4] = m_textBubble5;
		m_allBubbles[5] = m_textBubble6;
		m_allBubbles[6] = m_textBubble7;
				
		// Callers must pass "technologytype"; "supply" selects the supply title and "cg", and any
		// other value selects the demand title and "xq".
		m_szTechnologyType = getIntent().getStringExtra("technologytype");
				
		if (m_szTechnologyType.equals("supply"))
		{
			m_textTitle.setText("技术供应");
			m_szType = "cg";
		}
		else
		{
			m_textTitle.setText("技术需求");		
			m_szType = "xq";
		}
		
		m_application = (MyApplication)getApplication();
		// Registering here routes server replies to OnC2SReceivedPacket; onDestroy removes the
		// registration so replies stop reaching a finished activity.
		m_application.AddPacketNotifyListener(this);
     
		// Footer row holding a loading GIF; it is made visible while another page is requested and
		// hidden again once a reply arrives.
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView) m_viewMore.findViewById(R.id.gif_load1);
		m_viewLoad.setGifImage(R.drawable.loading);
		
		// The footer is added before setAdapter, not selectable, and the loading animation inside
		// it is shown while the next page is requested.
		m_listIndex.addFooterView(m_viewMore, null, false);
		m_adapter = new MyAdapter(TechnologySearchActivity.this);	
		m_listIndex.setAdapter(m_adapter);
		
		m_listIndex.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				switch (scrollState)
				{
				case OnScrollListener.SCROLL_STATE_IDLE:	
					// getCount includes the footer, so this is true only when the footer row is on
					// screen. For example, with 7 records the count is 8, and the last visible
					// position 7 triggers a fetch starting at row 7.
					if (view.getLastVisiblePosition() == (view.getCount() - 1))
					{
						m_viewMore.setVisibility(View.VISIBLE);
						FetchTechnologyList();
					}
					else
					{
						m_viewMore.setVisibility(View.INVISIBLE);
					}
					break;
				}
			}
		});
	
	
		m_listIndex.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id)
			{
				// The footer was added as not selectable and there is no header, so the clicked
				// position is also the index into m_data.
				ImsTechnologyInfo imsTechnologyInfo = m_data.get(position);
	
				Intent intent = new Intent(TechnologySearchActivity.this, TechnologyViewActivity.class);
				intent.putExtra("technologyid", imsTechnologyInfo.m_szTechnologyID);
				intent.putExtra("technologytype", m_szTechnologyType);

				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);			}
		});
	      
		m_btnSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is trimmed, so input made only of spaces counts as empty and sends no
				// request.
				m_szKey = m_editSearch.getText().toString().trim();
				
		        if (m_szKey.equals(""))
		        {
					Toast toast = Toast.makeText(TechnologySearchActivity.this, "请输入的要搜索的内容", Toast.LENGTH_SHORT);
		        	toast.show();
		        }
		        else
		        {
		        	RefreshTechnologyList();
		        }
			}
		});
		
		m_btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	
		m_btnChange.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Hides the bubble layer first, then refills it after 400 ms. UpdateBubbles makes
				// the layer visible again and restarts the fade-in animations, so the new set
				// appears to pop in.
				m_layoutBubbleIn.setVisibility(View.INVISIBLE);
				
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						m_layoutBubbles.setVisibility(View.VISIBLE);	// 气泡键盘
						UpdateBubbles();
					}
				}, 400);
			}
		});
		
		// The "key" extra picks the start mode. With a null or empty key, the bubble keyboard is
		// shown and the list hidden. With any other value, the key goes into the edit box and the
		// first page is fetched at once.
		String szKeys = getIntent().getStringExtra("key");
		
		if (szKeys== null || szKeys.equals(""))
		{
			for (int i = 0; i < m_allBubbles.length; i++) 
			{
				// The final copy lets each listener remember which bubble it belongs to.
				final int ntemp = i;
				m_allBubbles[i].setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// FetchTechnologyList reads the key back from the edit box, so the text
						// must be set before RefreshTechnologyList runs.
						m_editSearch.setText(m_allBubbles[ntemp].getText());
						RefreshTechnologyList();
					}
				});
			}
		
			m_listIndex.setVisibility(View.GONE);
			m_layoutBubbleIn.setVisibility(View.INVISIBLE);
	
			// Delays the first bubble fill by 500 ms after the list and bubble layer are hidden.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					m_layoutBubbles.setVisibility(View.VISIBLE);	// 气泡键盘
					UpdateBubbles();
				}
			}, 500);
		}
		else
		{
			m_editSearch.setText(szKeys);
			FetchTechnologyList();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_application.RemovePacketNotifyListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key finishes with the same slide transition as the on-screen back
		// button and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Starts a new search from row 0. The old records are cleared and the adapter is notified
	 * before the request is sent, so results of the new key never mix with the previous list.
	 */
	private void RefreshTechnologyList()
	{
		m_listIndex.setVisibility(View.VISIBLE);
		m_layoutBubbles.setVisibility(View.GONE);
		
		m_nStartRow = 0;
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		
		FetchTechnologyList();
	}
		
	/**
	 * Sends one page request of m_nRowCount rows at the current offset and advances the offset at
	 * once. Calling it twice before a reply arrives therefore requests two different pages, such
	 * as 0 to 6 and 7 to 13.
	 */
	private void FetchTechnologyList()
	{
		m_szKey = m_editSearch.getText().toString().trim();
		
		m_application.m_IMCImpl.SearchTechnology(m_szKey, m_szType, m_nStartRow, m_nRowCount);
		
		m_nStartRow += m_nRowCount;
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// Only search replies in the "XNS_IM" namespace are handled; every other packet is ignored
		// here.
		if(szXNS.equals("XNS_IM") && szCmd.equals("SEARCH_TECHNOLOGY"))
		{
			OnFetchTechnologyList(InCmdPacket);
		}
	}
	
	private void OnFetchTechnologyList(CmdPacket InCmdPacket)
	{
		// A "ret" of "empty" means no more rows came back. If nothing has been loaded at all, the
		// list stays hidden. Otherwise the loaded rows stay and only the loading footer is hidden.
		String szState = InCmdPacket.GetAttrib("ret");
	
		if(szState.equals("empty"))
		{
			if (m_data.size() == 0)
				m_listIndex.setVisibility(View.GONE);
			else
			{
				m_listIndex.setVisibility(View.VISIBLE);
				m_viewMore.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			MyApplication application = (MyApplication)getApplication();		
			// Each non-empty reply packet is converted into exactly one record and appended, and
			// the adapter is refreshed for every record.
			ImsTechnologyInfo imsTechnologyInfo = new ImsTechnologyInfo();	
			application.m_IMCImpl.PopCmdPacketToImsTechnologyInfo(InCmdPacket, imsTechnologyInfo);
	
			m_data.add(imsTechnologyInfo);
			m_adapter.notifyDataSetChanged();		
			
			m_listIndex.setVisibility(View.VISIBLE);
			m_viewMore.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Picks seven distinct keywords for the bubbles. It then applies one of four random styles,
	 * which set the size, background and start animation of bubbles 2 to 7. Bubble 1 keeps its
	 * layout size and background and only gets the base animation.
	 */
	private void UpdateBubbles()
	{
		m_layoutBubbleIn.setVisibility(View.VISIBLE);
		
		int arrayCount = m_ranmdonKeys.length;
		
		boolean arrayCheck[] = new boolean[arrayCount];
		List<String> resKey = new ArrayList<String>();	// 保存随机选择的7个关键词
        
		for (int n = 0; n < 7; n++) 
		{
			// Draws again until it hits an unused index. With 9 keywords the seventh pick has only
			// 3 free slots out of 9, so it may take several draws.
			int temp = m_random.nextInt(arrayCount);
			
			while (true) 
			{
				if (arrayCheck[temp] == true)
					temp = m_random.nextInt(arrayCount);
				else
					break;
			}
			
			resKey.add(m_ranmdonKeys[temp]);
			arrayCheck[temp] = true;
		}     
		
		for (int i = 0; i < m_allBubbles.length; i++) 
		{
			m_allBubbles[i].setText(resKey.get(i));
		}
		
		// nextInt(4) returns 0 to 3, matching the four cases below exactly.
		int nStyle = m_random.nextInt(4);	// Random pick a style.
		
		// The params objects are changed in place and then passed back through setLayoutParams so
		// the new sizes are applied in the next layout pass.
		ViewGroup.LayoutParams layoutOfBubble2 = m_textBubble2.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble3 = m_textBubble3.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble4 = m_textBubble4.getLayoutParams();
		ViewGroup.LayoutParams laLayoutParamsOfBubble5 = m_textBubble5.getLayoutParams();
		ViewGroup.LayoutParams laLayoutParamsOfBubble6 = m_textBubble6.getLayoutParams();
		ViewGroup.LayoutParams laLayoutParamsOfBubble7 = m_textBubble7.getLayoutParams();
		
		switch (nStyle) 
		{
		case 0:
			// Each style gives bubbles 2 to 7 a different order of the same six sizes, 55, 65, 70,
			// 75, 80 and 90, each passed through CMTool.dip2px for both width and height.
			layoutOfBubble2.height = CMTool.dip2px(this, 55);
			layoutOfBubble2.width  = CMTool.dip2px(this, 55);
			layoutOfBubble3.height = CMTool.dip2px(this, 75);
			layoutOfBubble3.width  = CMTool.dip2px(this, 75);		
			layoutOfBubble4.height = CMTool.dip2px(this, 80);
			layoutOfBubble4.width  = CMTool.dip2px(this, 80);		
			laLayoutParamsOfBubble5.height = CMTool.dip2px(this, 65);
			laLayoutParamsOfBubble5.width  = CMTool.dip2px(this, 65);		
			laLayoutParamsOfBubble6.height = CMTool.dip2px(this, 90);
			laLayoutParamsOfBubble6.width  = CMTool.dip2px(this, 90);		
			laLayoutParamsOfBubble7.height = CMTool.dip2px(this, 70);
			laLayoutParamsOfBubble7.width  = CMTool.dip2px(this, 70);		
	
			m_textBubble2.setLayoutParams(layoutOfBubble2);
			m_textBubble3.setLayoutParams(layoutOfBubble3);
			m_textBubble4.setLayoutParams(layoutOfBubble4);
			m_textBubble5.setLayoutParams(laLayoutParamsOfBubble5);
			m_textBubble6.setLayoutParams(laLayoutParamsOfBubble6);
			m_textBubble7.setLayoutParams(laLayoutParamsOfBubble7);
			
			m_textBubble2.setBackgroundResource(R.drawable.shape_circle_purple);
			m_textBubble3.setBackgroundResource(R.drawable.shape_circle_org);
			m_textBubble4.setBackgroundResource(R.drawable.shape_circle_green);
			m_textBubble5.setBackgroundResource(R.drawable.shape_circle_red);
			m_textBubble6.setBackgroundResource(R.drawable.shape_circle_org);
			m_textBubble7.setBackgroundResource(R.drawable.shape_circle_red);
			
			// Bubbles started with the same Animation object run it together. The four loaded
			// animations set the order in which the bubbles appear for this style.
			m_textBubble1.startAnimation(m_popupAnim);
			m_textBubble2.startAnimation(m_popupAnim);
	
			m_textBubble3.startAnimation(m_popupAnim100);
			m_textBubble4.startAnimation(m_popupAnim200);
			
			m_textBubble5.startAnimation(m_popupAnim100);
			m_textBubble6.startAnimation(m_popupAnim300);
	
			m_textBubble7.startAnimation(m_popupAnim200);
			break;
		case 1:
			// Set layout parames.
			layoutOfBubble2.height = CMTool.dip2px(this, 75);
			layoutOfBubble2.width  = CMTool.dip2px(this, 75);
			layoutOfBubble3.height = CMTool.dip2px(this, 55);
			layoutOfBubble3.width  = CMTool.dip2px(this, 55);		
			layoutOfBubble4.height = CMTool.dip2px(this, 65);
			layoutOfBubble4.width  = CMTool.dip2px(this, 65);		
			laLayoutParamsOfBubble5.height = CMTool.dip2px(this, 80);
			laLayoutParamsOfBubble5.width  = CMTool.dip2px(this, 80);		
			laLayoutParamsOfBubble6.height = CMTool.dip2px(this, 70);
			laLayoutParamsOfBubble6.width  = CMTool.dip2px(this, 70);		
			laLayoutParamsOfBubble7.height = CMTool.dip2px(this, 90);
			laLayoutParamsOfBubble7.width  = CMTool.dip2px(this, 90);		
	
			m_textBubble2.setLayoutParams(layoutOfBubble2);
			m_textBubble3.setLayoutParams(layoutOfBubble3);
			m_textBubble4.setLayoutParams(layoutOfBubble4);
			m_textBubble5.setLayoutParams(laLayoutParamsOfBubble5);
			m_textBubble6.setLayoutParams(laLayoutParamsOfBubble6);
			m_textBubble7.setLayoutParams(laLayoutParamsOfBubble7);
			
			m_textBubble2.setBackgroundResource(R.drawable.shape_circle_org);
			m_textBubble3.setBackgroundResource(R.drawable.shape_circle_purple);
			m_textBubble4.setBackgroundResource(R.drawable.shape_circle_red);
			m_textBubble5.setBackgroundResource(R.drawable.shape_circle_green);
			m_textBubble6.setBackgroundResource(R.drawable.shape_circle_red);
			m_textBubble7.setBackgroundResource(R.drawable.shape_circle_org);
			
			m_textBubble1.startAnimation(m_popupAnim);
			m_textBubble2.startAnimation(m_popupAnim);
	
			m_textBubble3.startAnimation(m_popupAnim100);
			m_textBubble4.startAnimation(m_popupAnim100);
	
			m_textBubble5.startAnimation(m_popupAnim200);
			m_textBubble6.startAnimation(m_popupAnim200);
			
			m_textBubble7.startAnimation(m_popupAnim300);
			break;
		case 2:
			// Set layout parames.
			layoutOfBubble2.height = CMTool.dip2px(this, 90);
			layoutOfBubble2.width  = CMTool.dip2px(this, 90);
			layoutOfBubble3.height = CMTool.dip2px(this, 70);
			layoutOfBubble3.width  = CMTool.dip2px(this, 70);		
			layoutOfBubble4.height = CMTool.dip2px(this, 65);
			layoutOfBubble4.width  = CMTool.dip2px(this, 65);		
			laLayoutParamsOfBubble5.height = CMTool.dip2px(this, 80);
			laLayoutParamsOfBubble5.width  = CMTool.dip2px(this, 80);		
			laLayoutParamsOfBubble6.height = CMTool.dip2px(this, 55);
			laLayoutParamsOfBubble6.width  = CMTool.dip2px(this, 55);		
			laLayoutParamsOfBubble7.height = CMTool.dip2px(this, 75);
			laLayoutParamsOfBubble7.width  = CMTool.dip2px(this, 75);		
	
			m_textBubble2.setLayoutParams(layoutOfBubble2);
			m_textBubble3.setLayoutParams(layoutOfBubble3);
			m_textBubble4.setLayoutParams(layoutOfBubble4);
			m_textBubble5.setLayoutParams(laLayoutParamsOfBubble5);
			m_textBubble6.setLayoutParams(laLayoutParamsOfBubble6);
			m_textBubble7.setLayoutParams(laLayoutParamsOfBubble7);
			
			m_textBubble2.setBackgroundResource(R.drawable.shape_circle_org);
			m_textBubble3.setBackgroundResource(R.drawable.shape_circle_org);
			m_textBubble4.setBackgroundResource(R.drawable.shape_circle_green);
			m_textBubble5.setBackgroundResource(R.drawable.shape_circle_red);
			m_textBubble6.setBackgroundResource(R.drawable.shape_circle_purple);
			m_textBubble7.setBackgroundResource(R.drawable.shape_circle_green);
			
			m_textBubble1.startAnimation(m_popupAnim);
			m_textBubble2.startAnimation(m_popupAnim300);
	
			m_textBubble3.startAnimation(m_popupAnim200);
			m_textBubble4.startAnimation(m_popupAnim100);
	
			m_textBubble5.startAnimation(m_popupAnim300);
			m_textBubble6.startAnimation(m_popupAnim200);
			
			m_textBubble7.startAnimation(m_popupAnim100);
			break;
		case 3:
			// Set layout parames.
			layoutOfBubble2.height = CMTool.dip2px(this, 75);
			layoutOfBubble2.width  = CMTool.dip2px(this, 75);
			layoutOfBubble3.height = CMTool.dip2px(this, 55);
			layoutOfBubble3.width  = CMTool.dip2px(this, 55);		
			layoutOfBubble4.height = CMTool.dip2px(this, 70);
			layoutOfBubble4.width  = CMTool.dip2px(this, 70);		
			laLayoutParamsOfBubble5.height = CMTool.dip2px(this, 90);
			laLayoutParamsOfBubble5.width  = CMTool.dip2px(this, 90);		
			laLayoutParamsOfBubble6.height = CMTool.dip2px(this, 65);
			laLayoutParamsOfBubble6.width  = CMTool.dip2px(this, 65);		
			laLayoutParamsOfBubble7.height = CMTool.dip2px(this, 80);
			laLayoutParamsOfBubble7.width  = CMTool.dip2px(this, 80);		
	
			m_textBubble2.setLayoutParams(layoutOfBubble2);
			m_textBubble3.setLayoutParams(layoutOfBubble3);
			m_textBubble4.setLayoutParams(layoutOfBubble4);
			m_textBubble5.setLayoutParams(laLayoutParamsOfBubble5);
			m_textBubble6.setLayoutParams(laLayoutParamsOfBubble6);
			m_textBubble7.setLayoutParams(laLayoutParamsOfBubble7);
			
			m_textBubble2.setBackgroundResource(R.drawable.shape_circle_red);
			m_textBubble3.setBackgroundResource(R.drawable.shape_circle_purple);
			m_textBubble4.setBackgroundResource(R.drawable.shape_circle_green);
			m_textBubble5.setBackgroundResource(R.drawable.shape_circle_red);
			m_textBubble6.setBackgroundResource(R.drawable.shape_circle_org);
			m_textBubble7.setBackgroundResource(R.drawable.shape_circle_org);
			
			m_textBubble1.startAnimation(m_popupAnim);
			m_textBubble2.startAnimation(m_popupAnim300);
	
			m_textBubble3.startAnimation(m_popupAnim100);
			m_textBubble4.startAnimation(m_popupAnim100);
	
			m_textBubble5.startAnimation(m_popupAnim);
			m_textBubble6.startAnimation(m_popupAnim200);
			
			m_textBubble7.startAnimation(m_popupAnim200);
			break;
		}
	}

	/**
	 * Reads m_data from the activity directly, so data changes must be followed by
	 * notifyDataSetChanged. getItem returns null and getItemId returns 0, which is why the click
	 * handler reads m_data itself.
	 */
	private class MyAdapter extends BaseAdapter 
	{	
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() 
		{
			return m_data.size();
		}
		
		public Object getItem(int position) 
		{
			return null;
		}
		
		public long getItemId(int position) 
		{
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			
			// A new row is inflated only when no recycled view is supplied. Its three text views
			// are stored in a ViewHolder tag so recycled rows skip the findViewById calls.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.index_news_list, null);	
				
				holder.m_textName = (TextView)convertView.findViewById(R.id.text_name);
				holder.m_textType = (TextView)convertView.findViewById(R.id.text_type);
				holder.m_textTime = (TextView)convertView.findViewById(R.id.text_time);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.m_textName.setText(m_data.get(position).m_szTitle);
			
			// Formatting with "%s" turns a null industry into the text "null" rather than failing.
			String szType = String.format("%s", m_data.get(position).m_szIndustry);
			holder.m_textType.setText(szType);
			
			// The creation time is turned into display text by CMTool.getNewsFormatedTime.
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data.get(position).m_ulCreateTime));
			return convertView;
		}
		/**
		 * Caches the three text views of one row; it is attached with setTag and read back with
		 * getTag.
		 */
		private final class ViewHolder 
		{
			public TextView m_textName;
			public TextView m_textType;
			public TextView m_textTime;
		}
	}
}
