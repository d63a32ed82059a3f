/*
 * Collects feedback text, an optional email and a product chosen from a fixed list, and passes
 * them to the application's m_IMCImpl.SendFeedback. The product picker is a popup list that is
 * built on the first tap and reused afterwards. The picker's MyOptionsAdapter holds the
 * highlighted row, while m_textProduct holds the visible choice that submission reads, so the two
 * are always updated together. After sending, a dialog that cannot be cancelled closes the screen
 * when it is confirmed.
 */
package cn.zh.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.MyApplication;

public class FeedbackActivity extends BaseActivity
{
	private Button				m_btnBack;
	private Button				m_btnSubmit;
	private EditText			m_editFeedback;
	private EditText			m_editEmail;
	private RelativeLayout		m_layoutProduct;
	private TextView			m_textProduct;
	private TextView			m_textHeaderTitle;
	
	private PopupWindow     	m_popupProduct;
	private MyOptionsAdapter	m_adapterProduct;
	
	/**
	 * Array indices double as list row positions, and index 2 is the default chosen in onCreate.
	 */
	private String[]			m_szProducts = {"网站平台", "PC客户端", "Android客户端", "IPhone客户端", "WP客户端"};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		// 初始化
		m_btnBack       = (Button)findViewById(R.id.button_back);
		m_btnSubmit	    = (Button)findViewById(R.id.btn_submit);
		m_editFeedback  = (EditText)findViewById(R.id.edit_feedback);
		m_editEmail	    = (EditText)findViewById(R.id.edit_email);
		m_layoutProduct = (RelativeLayout)findViewById(R.id.layout_product);
		m_textProduct   = (TextView)findViewById(R.id.text_product);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		
		m_textHeaderTitle.setText("意见反馈");
		
		m_adapterProduct = new MyOptionsAdapter(m_szProducts);
		// The highlighted row and the shown text are set to the same index, so the default product
		// shown matches the row marked in the popup.
		m_adapterProduct.setSelectedPos(2);
		m_textProduct.setText(m_szProducts[2]);
		
		// 返回按钮被点击
		m_btnBack.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// 提交
		m_btnSubmit.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{	
				String szFeedback = m_editFeedback.getText().toString();
				String szEmail    = m_editEmail.getText().toString();
				// The product sent is the displayed text, not the adapter's selected index.
				String szProduct  = m_textProduct.getText().toString();
				
				// Only an exactly empty string is rejected; text made only of spaces passes, and
				// the email is not checked at all.
				if (szFeedback.equals(""))
				{
					Toast toast = Toast.makeText(FeedbackActivity.this, "请填写您的反馈意见", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					MyApplication application = (MyApplication)getApplication();
					application.m_IMCImpl.SendFeedback(szFeedback, szEmail, szProduct);
					
					// The confirmation is shown as soon as SendFeedback returns, without waiting
					// for any reply.
					AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
					builder.setMessage("您的反馈意见已提交\n谢谢！");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
					{				
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
						{							
							finish();
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						}
					});
					// With cancelling disabled, the confirm button is the only way out, and it
					// finishes the activity.
					builder.setCancelable(false);
					builder.create();
					builder.show(); 
				}
			}
		});
		
		// 选择产品
		m_layoutProduct.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{			
				// The popup, its list and its click listener are built once; later taps reuse the
				// same window.
				if (m_popupProduct == null)
				{
					View viewPlace  = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
					m_popupProduct = new PopupWindow(viewPlace, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// A non-null background lets the popup be dismissed by outside touches and the
					// back key.
					m_popupProduct.setBackgroundDrawable(new BitmapDrawable());
					m_popupProduct.setOutsideTouchable(true);
					m_popupProduct.setAnimationStyle(R.style.popup_style); 
					
					ListView listOptions = (ListView)viewPlace.findViewById(R.id.list_options);
					listOptions.setAdapter(m_adapterProduct);
					
					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{				
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
						{				
							// The list has no header, so the row position equals the array index;
							// tapping row 0 selects the first entry.
							m_adapterProduct.setSelectedPos(arg2);
							m_textProduct.setText(m_szProducts[arg2]);
							m_popupProduct.dismiss();
						}
					});
				}
				// Each tap on the product row toggles the popup, closing it if it is open and
				// opening it otherwise.
				if (m_popupProduct.isShowing())
				{
					m_popupProduct.dismiss();
				}
				else
				{
					// The popup is made focusable so it receives touches and the back key while it
					// is shown.
					m_popupProduct.setFocusable(true);
					m_popupProduct.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				}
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
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	// 选项适配器
	private class MyOptionsAdapter extends BaseAdapter
	{
		/**
		 * This holds the caller's array itself, so positions match m_szProducts.
		 */
		private String[]	m_array;
		private int			m_nSelectedPos = 0;
		
		public MyOptionsAdapter(String[] stringArray)
		{
			m_array = stringArray;
		}
		
		/**
		 * This does not call notifyDataSetChanged; the highlight changes when getView next binds
		 * the rows.
		 */
		public void setSelectedPos(int nPos)
		{
			m_nSelectedPos = nPos;
		}
		
		@Override
		public int getCount() 
		{
			return m_array.length;
		}

		@Override
		public Object getItem(int position) 
		{
			return m_array[position];
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			
			// Row views are inflated once and then recycled, with the holder caching the text view
			// through the view's tag.
			if (convertView == null)
			{
 				holder = new ViewHolder();  
				
 				convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null);
 				holder.m_textPlace  = (TextView)convertView.findViewById(R.id.text_place);
 				
 				convertView.setTag(holder);
			}
 			else
 			{
 				holder = (ViewHolder)convertView.getTag();
 			}
 			
			holder.m_textPlace.setText(m_array[position]);
			
			// Both branches set a background because a recycled row may still carry the highlight
			// from its previous position.
			if (position == m_nSelectedPos)
			{
				holder.m_textPlace.setBackgroundColor(getResources().getColor(R.color.gray_background));
			}
			else
			{
				holder.m_textPlace.setBackgroundResource(R.drawable.bg_place_list);
			}
 			
			return convertView;
		}

		public final class ViewHolder
		{
			public TextView m_textPlace;
		}
	}
}
