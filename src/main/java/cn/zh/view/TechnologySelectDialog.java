/*
 * Shows the fixed INDUSTRIES list and reports the tapped one through SelectType. The adapter reads
 * the array by position, so rows and array entries line up one to one. That lets the click handler
 * map a position straight back to an industry name.
 */
package cn.zh.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.app.MyApplication;

/**
 * Industry picker of the technology supply/demand lists. A tap on a row calls SelectType with the
 * industry, "" for "全部"; callers override SelectType and call super, which closes the dialog.
 */
public class TechnologySelectDialog extends Dialog
{
	public static final String[] INDUSTRIES = {"全部", "电子信息", "生物医药", "新材料", "新能源", "节能环保", "先进制造", "现代农业", "化工", "其他"};

	private MyApplication m_application;
	private ListView m_listIndustry;

	public TechnologySelectDialog(Context context, int theme, MyApplication application)
	{
		super(context, theme);
		m_application = application;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_technology_select);
		m_listIndustry = (ListView) findViewById(R.id.listView);
		m_listIndustry.setAdapter(new IndustryAdapter());
		m_listIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so the position indexes INDUSTRIES directly. Row 0
				// becomes "".
				SelectType(position == 0 ? "" : INDUSTRIES[position]);
			}
		});
	}

	public void SelectType(String szIndustry)
	{
		// Overrides that skip super leave the dialog open.
		dismiss();
	}

	private class IndustryAdapter extends BaseAdapter
	{
		@Override
		public int getCount() { return INDUSTRIES.length; }

		@Override
		public Object getItem(int position) { return INDUSTRIES[position]; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused, and only its text is reset for the new position.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.technique_item, null);
			((TextView) convertView.findViewById(R.id.text_industry)).setText(INDUSTRIES[position]);
			return convertView;
		}
	}
}
