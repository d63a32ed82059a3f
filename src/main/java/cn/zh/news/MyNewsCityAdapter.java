/*
 * Lists the cities of one province for a list view, with an extra entry inserted at index 0 ahead
 * of them. setCity loads the rows, setEmptyCity clears them to zero, and setSelectedPos picks the
 * one row drawn with the highlight background.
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

public class MyNewsCityAdapter extends BaseAdapter {
	private Activity m_activity = null;
	private List<String> m_listCity;
	/**
	 * -1 means no row is highlighted.
	 */
	private int m_nSelectedPos = -1;

	public MyNewsCityAdapter(Activity activity) {
		super();
		this.m_activity = activity;
	}

	public void setSelectedPos(int nPos) {
		m_nSelectedPos = nPos;
	}

	public void setCity(String szProvince) {
		m_listCity = PoliticalMap.getCityList(m_activity.getResources(), szProvince);
		// Inserts into the list PoliticalMap returns, so city k of the province shows at position
		// k+1.
		m_listCity.add(0, "全部");
	}

	public void setEmptyCity() {
		m_listCity = null;
	}

	public int getCount() {
		// A null list reports zero rows, so getView and getItem are not reached before setCity.
		return m_listCity == null ? 0 : m_listCity.size();
	}

	public Object getItem(int item) {
		return m_listCity.get(item);

	}

	public long getItemId(int id) {
		return id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Reuses a recycled row and its tagged holder instead of inflating again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = m_activity.getLayoutInflater().inflate(R.layout.index_news_place_list2, null);
			holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.m_textPlace.setText(m_listCity.get(position));
		// Both branches set the same text color; only the background marks the selected row.
		if (position == m_nSelectedPos) {
			holder.m_textPlace.setBackgroundResource(R.drawable.bg_liston);
			holder.m_textPlace.setTextColor(m_activity.getResources().getColor(R.color.body_text_color));
		} else {
			holder.m_textPlace.setBackgroundResource(R.color.gray_background);
			holder.m_textPlace.setTextColor(m_activity.getResources().getColor(R.color.body_text_color));
		}
		return convertView;
	}

	public final class ViewHolder {
		public TextView m_textPlace;
	}
}
