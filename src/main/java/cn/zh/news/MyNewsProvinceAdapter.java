/*
 * Lists provinces loaded from PoliticalMap, with an extra all entry placed first, and highlights
 * the stored selected position. It uses the same holder-in-tag recycling and selection scheme as
 * the place adapter. Rows are inflated through the activity's own layout inflater.
 */
package cn.zh.news;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.contact.PoliticalMap;

import java.util.List;

public class MyNewsProvinceAdapter extends BaseAdapter
{
	Activity m_activity;
	private List<String> m_listProvince;
	
	/**
	 * Starts at 0, which is the inserted all entry.
	 */
	private int 					m_nSelectedPos = 0;
	
	public MyNewsProvinceAdapter( Activity activity )
	{
		m_activity = activity;
		//获取省份列表属性
		m_listProvince = PoliticalMap.getProvinceList( activity.getResources() );
		// Inserting at index 0 shifts every province down by one. Position 0 means all, and
		// position n maps to index n-1 of the loaded list; for example, position 3 is the loaded
		// list's index 2.
		m_listProvince.add( 0, "全部" );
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
		return m_listProvince.size();
	}

	@Override
	public Object getItem( int position )
	{
		return m_listProvince.get( position );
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
			convertView = m_activity.getLayoutInflater().inflate(
					R.layout.index_news_place_list, null );
			holder.m_textPlace = (TextView)convertView.findViewById( R.id.text_place );
			
			convertView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
			
		holder.m_textPlace.setText( m_listProvince.get( position ) );
		// Both branches set the background so a recycled row does not keep the highlight.
		if ( position == m_nSelectedPos )
			holder.m_textPlace.setBackgroundColor( m_activity.getResources().getColor( R.color.gray_background ) );
		else
			holder.m_textPlace.setBackgroundResource( R.drawable.bg_place_list );
		
		return convertView;
	}
	
	public final class ViewHolder
	{
		public TextView m_textPlace;
	}

}
