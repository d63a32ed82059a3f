/*
 * Backs a fixed three-entry list (all, central, local) and highlights the row at the stored
 * selected position. setSelectedPos only stores the index, which getSelectedPos reads back, so the
 * list must be notified before a change is redrawn. Rows are recycled through a view holder kept
 * in the view's tag.
 */
package cn.zh.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zh.R;

public class MyNewsPlaceAdapter extends BaseAdapter
{
	Context							m_context;
	String[] m_arrayPlace = new String[] { "全部", "中央", "地方" };
	
	/**
	 * Starts at 0, so the first entry is highlighted before any selection is made.
	 */
	private int 					m_nSelectedPos = 0;
	
	public MyNewsPlaceAdapter( Context context )
	{
		m_context = context;
	}
	
	public void setSelectedPos( int nPos )
	{
		m_nSelectedPos = nPos;
	}
	
	public int getSelectedPos()
	{
		return m_nSelectedPos;
	}

	@Override
	public int getCount()
	{
		return m_arrayPlace.length;
	}

	@Override
	public Object getItem( int position )
	{
		return m_arrayPlace[position];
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
					R.layout.index_news_place_list, null );
			holder.m_textPlace = (TextView)convertView.findViewById( R.id.text_place );
			
			convertView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.m_textPlace.setText( m_arrayPlace[position] );
		
		//选中项使用不同的背景
		if(position == m_nSelectedPos)
		{
			// The selected row gets a plain gray colour and all others get the list drawable. Both
			// branches set the background because a recycled row keeps the last one set.
			holder.m_textPlace.setBackgroundColor(m_context.getResources().getColor( R.color.gray_background ));
		}
		else
		{
			holder.m_textPlace.setBackgroundResource( R.drawable.bg_place_list );
		}
		
		return convertView;
	}
	
	public final class ViewHolder
	{
		public TextView m_textPlace;
	}

}
