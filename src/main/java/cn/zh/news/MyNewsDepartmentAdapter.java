/*
 * Supplies the department list shown after central or local is picked. setCentralOrLocal chooses
 * which fixed name array backs the list, and setSelectedPos chooses the highlighted row. Both
 * setters only store state, so the list must be told to refresh (for example with
 * notifyDataSetChanged) before a change shows. Rows are recycled through a view holder kept in
 * each inflated view's tag.
 */
package cn.zh.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zh.R;

public class MyNewsDepartmentAdapter extends BaseAdapter
{
	private Context m_context;
	private String[] m_arrayCentral = new String[] { "全部", "国务院", "发改委", "科技部",
			"工信部", "财政部", "农业部", "商务部", "其他系统" };
	private String[] m_arrayLocal = new String[] { "全部", "发改系统", "科技系统",
			"经信系统", "财政系统", "农业系统", "商务系统", "其他系统" };
	
	/**
	 * Mode 0 makes getCount return 0, so the list shows no rows. getCount and getItem treat any
	 * value other than 0 and 1 as local.
	 */
	private int m_nCentralOrLocal = 0;//0表示没有点击，1表示点击中央，2表示点击地方
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedPos is called.
	 */
	private int m_nSelectedPos = -1;
	
	public MyNewsDepartmentAdapter(Context context)
	{
		m_context = context;
	}
	
	public void setSelectedPos(int nPos)
	{
		m_nSelectedPos = nPos;
	}
	
	public void setCentralOrLocal(int nCentralOrLocal)
	{
		m_nCentralOrLocal = nCentralOrLocal;
	}

	@Override
	public int getCount()
	{
		int nCount = 0;
		if ( 0 == m_nCentralOrLocal )
			nCount = 0;
		else	if ( 1 == m_nCentralOrLocal )
			nCount = m_arrayCentral.length;
		else
			nCount = m_arrayLocal.length;
		
		return nCount;
	}

	@Override
	public Object getItem( int position )
	{
		Object itemobj = null;
		if ( 0 == m_nCentralOrLocal )
			itemobj = "";
		else	if ( 1 == m_nCentralOrLocal )
			itemobj = m_arrayCentral[position];
		else
			itemobj = m_arrayLocal[position];
		
		return itemobj;
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ViewHolder holder = null;
		if ( null == convertView )
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from( m_context ).inflate(
					R.layout.index_news_place_list2, null );
			holder.m_textPlace = (TextView)convertView.findViewById( R.id.text_place );
			
			// The holder kept in the tag lets recycled rows skip findViewById. The else branch
			// relies on every convertView having been built by this branch.
			convertView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		if ( 1 == m_nCentralOrLocal )
			holder.m_textPlace.setText( m_arrayCentral[position] );
		else	if ( 2 == m_nCentralOrLocal )
			holder.m_textPlace.setText( m_arrayLocal[position] );
		
		//选中项使用不同的背景
		if ( position == m_nSelectedPos )
		{
			// Both branches set the background because a recycled row keeps whatever was set last.
			// Only the background differs; the text colour is the same in both.
			holder.m_textPlace.setBackgroundResource( R.drawable.bg_liston );
			holder.m_textPlace.setTextColor( m_context.getResources().getColor(
					R.color.body_text_color ) );
		}
		else
		{
			holder.m_textPlace.setBackgroundResource( R.color.gray_background );
			holder.m_textPlace.setTextColor( m_context.getResources().getColor(
					R.color.body_text_color ) );
		}
		
		return convertView;
	}
	
	public final class ViewHolder
	{
		public TextView m_textPlace;
	}

}
