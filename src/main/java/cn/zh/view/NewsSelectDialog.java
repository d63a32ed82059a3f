/*
 * Builds a filter dialog from five lists and returns the choices through SelectType. The type list
 * keeps its choice in m_nType. Department and city are tracked in m_nDepartment and m_nCity, while
 * place and province are read from their adapters' selected positions. Choosing a place reloads
 * the department list and resets it to row 0; choosing a province reloads the city list and resets
 * it to row 0. The OK button reads all five choices, dismisses the dialog, and hands them on.
 */
package cn.zh.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.news.MyNewsCityAdapter;
import cn.zh.news.MyNewsDepartmentAdapter;
import cn.zh.news.MyNewsPlaceAdapter;
import cn.zh.news.MyNewsProvinceAdapter;

/**
 * The filter of the interpretation list: news type, place (中央/地方), department (of the place),
 * province and city. "确定" calls SelectType with the raw values, "" standing for "全部".
 */
public class NewsSelectDialog extends Dialog {
	/**
	 * Row 0 means no type filter; every other row is sent as its text.
	 */
	private static final String[] TYPES = { "全部", "通知", "政策", "解读" };

	private Context m_context;
	private int m_nType = 0;
	private MyNewsPlaceAdapter m_placeAdapter;
	private MyNewsDepartmentAdapter m_departmentAdapter;
	private MyNewsProvinceAdapter m_provinceAdapter;
	private MyNewsCityAdapter m_cityAdapter;
	private int m_nDepartment = 0;
	private int m_nCity = 0;

	public NewsSelectDialog(Context context, int theme, MyApplication application) {
		super(context, theme);
		m_context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_select);
		// The dialog must be built with an Activity context, or this cast throws
		// ClassCastException.
		Activity activity = (Activity) m_context;

		ListView listType = (ListView) findViewById(R.id.list_options);
		final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(activity, R.layout.index_news_place_list, TYPES);
		listType.setAdapter(typeAdapter);
		listType.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Row 0 is checked up front to match the initial m_nType of 0.
		listType.setItemChecked(0, true);
		listType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_nType = position;
			}
		});

		m_placeAdapter = new MyNewsPlaceAdapter(activity);
		m_departmentAdapter = new MyNewsDepartmentAdapter(activity);
		m_provinceAdapter = new MyNewsProvinceAdapter(activity);
		m_cityAdapter = new MyNewsCityAdapter(activity);
		Bind(R.id.list_place, m_placeAdapter, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_placeAdapter.setSelectedPos(position);
				// The department list depends on the place position. The old department index may
				// not exist in the new list, so both the field and the adapter go back to 0.
				m_departmentAdapter.setCentralOrLocal(position);
				m_nDepartment = 0;
				m_departmentAdapter.setSelectedPos(0);
				m_placeAdapter.notifyDataSetChanged();
				m_departmentAdapter.notifyDataSetChanged();
			}
		});
		Bind(R.id.list_department, m_departmentAdapter, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_nDepartment = position;
				m_departmentAdapter.setSelectedPos(position);
				m_departmentAdapter.notifyDataSetChanged();
			}
		});
		Bind(R.id.list_province, m_provinceAdapter, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_provinceAdapter.setSelectedPos(position);
				// Province row 0 empties the city list instead of loading cities for it.
				if (position == 0) {
					m_cityAdapter.setEmptyCity();
				} else {
					// The province's text selects which cities load, so province items must be
					// Strings.
					m_cityAdapter.setCity((String) m_provinceAdapter.getItem(position));
				}
				m_nCity = 0;
				m_cityAdapter.setSelectedPos(0);
				m_provinceAdapter.notifyDataSetChanged();
				m_cityAdapter.notifyDataSetChanged();
			}
		});
		Bind(R.id.list_city, m_cityAdapter, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_nCity = position;
				m_cityAdapter.setSelectedPos(position);
				m_cityAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String szType = m_nType == 0 ? "" : TYPES[m_nType];
				String szPlace = Value(m_placeAdapter, m_placeAdapter.getSelectedPos());
				// An empty department list gives "" without asking the adapter for an item. The
				// same guard applies to cities below.
				String szDepartment = m_departmentAdapter.getCount() == 0 ? "" : Value(m_departmentAdapter, m_nDepartment);
				String szProvince = Value(m_provinceAdapter, m_provinceAdapter.getSelectedPos());
				String szCity = m_cityAdapter.getCount() == 0 ? "" : Value(m_cityAdapter, m_nCity);
				// The dialog is dismissed before SelectType runs, so an override sees it already
				// closing.
				dismiss();
				// The argument order differs from the read order: department comes before place.
				// District is always "".
				SelectType(szType, szDepartment, szPlace, szProvince, szCity, "");
			}
		});
	}

	private void Bind(int nId, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
		ListView list = (ListView) findViewById(nId);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
	}

	/** The item's text, "" for "全部". */
	private static String Value(BaseAdapter adapter, int nPos) {
		// A negative position gives "", and so does the text "全部". Both mean no filter for that
		// field. Any other item must be a String.
		String szValue = nPos < 0 ? "" : (String) adapter.getItem(nPos);
		return szValue.equals("全部") ? "" : szValue;
	}

	/**
	 * The body is empty, so the chosen filter takes effect only in a subclass that overrides this.
	 */
	public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity,
			String szDistrict) {
	}
}
