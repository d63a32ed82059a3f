/*
 * Shows a grid of 56 preset avatars and lets the user tap one to highlight it. Pressing the
 * confirm text returns the tapped index to the calling screen as the "headerphoto" extra with
 * RESULT_OK. The grid click listener stores the position in m_nSelect and asks the adapter to
 * redraw, so getView paints the chosen cell with the selected background. The title back button
 * and the hardware back key both finish with the same slide-out animation without calling
 * setResult.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.contact.UserHeaderView;

/**
 * 选择用户头像
 *
 */
public class DefaultImageActivity extends BaseActivity {

	private TextView m_editTitle = null;
	private Button m_btnBack = null;
	private TextView m_textAdd = null;
	private GridView m_gridViewImage = null;
	private MyAdapter m_adapter = null;
	/**
	 * -1 means no avatar chosen yet; confirm refuses to return a result while this stays below
	 * zero.
	 */
	private int m_nSelect = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_default_image);
		
		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textAdd = (TextView) findViewById(R.id.text_right);
		m_gridViewImage = (GridView) findViewById(R.id.gridview_image);
	
		m_editTitle.setText("默认头像");		
		m_textAdd.setVisibility(View.VISIBLE);
		m_textAdd.setText("确认");
		
		m_adapter = new MyAdapter();
		m_gridViewImage.setAdapter(m_adapter);
		m_gridViewImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The grid position is the avatar index itself, because getView passes the same
				// position to setHeader.
				m_nSelect = arg2;
				// Redraws the visible cells so the old selection loses its highlight and the new
				// one gains it.
				m_adapter.notifyDataSetChanged();
			}
		});
		
		//确认
		m_textAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_nSelect < 0) {
					Toast.makeText(DefaultImageActivity.this, "请选择默认头像", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();  
					// The caller reads the index, 0 to 55, under the key "headerphoto".
					intent.putExtra("headerphoto", m_nSelect);   
					setResult(RESULT_OK,intent);
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);							
				}
			}
		});
		
		//返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
	}
	
	/**
	 * 绑定View
	 */
	private class MyAdapter extends BaseAdapter {

		ViewHolder holder = null;

		public MyAdapter() {

		}

		@Override
		public int getCount() {
			// Fixed number of preset avatars; positions 0 to 55 are passed straight to
			// UserHeaderView.setHeader.
			return 56;
		}

		@Override
		public Object getItem(int arg0) {
			// Items and ids carry no data; the activity only ever uses the clicked position.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			holder = null;

			// A freshly inflated cell stores its holder in the tag, so a recycled cell skips the
			// findViewById lookups.
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = getLayoutInflater().inflate(R.layout.user_header, null);
				holder.m_imageHeader = (UserHeaderView) arg1.findViewById(R.id.view_header);
				holder.m_layoutHeader = (LinearLayout) arg1.findViewById(R.id.layout_header);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}
				
			holder.m_imageHeader.setHeader(arg0);
			// Both branches set a background because a recycled cell may still carry the highlight
			// of an earlier position.
			if (m_nSelect == arg0) {
				holder.m_layoutHeader.setBackgroundResource(R.drawable.gallery_select);
			} else {
				holder.m_layoutHeader.setBackgroundResource(R.drawable.gallery_select_no);
			}
			
			return arg1;
		}
		
		private class ViewHolder {
			public UserHeaderView m_imageHeader;
			public LinearLayout m_layoutHeader;
		}
	}

	// 屏幕回退重载
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key finishes with the slide-out animation, then still passes the event on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
