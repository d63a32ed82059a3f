/*
 * Second step of the withdrawal. It collects bank type, card holder, card number and phone,
 * validates them, and sends an ADD_ENCASHMENT request through the application's shared Volley
 * queue. The activity registers as a packet listener on m_app.m_responseSuccess in onCreate and
 * removes itself in onDestroy. Replies arrive through OnHttpRequestSuccess and OnHttpRequestError,
 * and m_bAdding ties them to the one request this screen sent. On an "ok" reply it closes the
 * amount screen through EncashmentActivity.m_instance, opens EncashmentSuccessActivity and
 * finishes; on any other reply it re-enables the next button.
 */
package cn.zh.personal;

import android.content.Intent;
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
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.List;

import org.json.JSONArray;

/**
 * 提现
 *
 */
public class EncashmentBankActivity extends BaseActivity implements IHttpRequest {

	private Button m_btnBack = null;
	private EditText m_editBankAccount = null;//持卡人
	private EditText m_editBankNumber = null;//银行卡号
	private EditText m_editMobile = null;//手机号
	private TextView m_textSelectBank = null;//选择银行卡类型
	private RelativeLayout m_layoutSelectBank = null;//选择银行卡类型
	private Button m_enchashmentNextBtn = null;
	private TextView m_textHeaderTitle = null;
	
	/**
	 * Built on the first tap of the bank row and reused for every later tap.
	 */
	private PopupWindow m_popupBank = null;
	private MyAdapter m_adapterBank = null;
	private double m_dMyMoney = 0;
	private double m_dEncashmentMoney = 0;
	private MyApplication m_app = null;
	private RequestQueue m_queue = null;
	private boolean m_bAdding = false; // the add request awaits its ADD_ENCASHMENT reply
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encashment_bank);

		m_app = (MyApplication)getApplication();
		m_queue = m_app.getmRequestQueue();
		
		// Must be registered before any request is sent; it is paired with the removal in
		// onDestroy.
		m_app.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_enchashmentNextBtn = (Button) findViewById(R.id.enchashment_next_btn);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_layoutSelectBank = (RelativeLayout) findViewById(R.id.layout_select_bank);
		m_textSelectBank = (TextView) findViewById(R.id.text_select_bank);
		m_editBankAccount = (EditText) findViewById(R.id.edit_bank_account);
		m_editBankNumber = (EditText) findViewById(R.id.edit_bank_number);
		m_editMobile = (EditText) findViewById(R.id.edit_moblie);
		
		m_textHeaderTitle.setText("填写银行卡信息");
		
		Intent intent = getIntent();
		m_dMyMoney = intent.getDoubleExtra("mymoney", 0);
		m_dEncashmentMoney = intent.getDoubleExtra("encashmentmoney", 0);
		// The balance left after this withdrawal: with 100 available and 30 requested, 70 is sent
		// as the dAmount argument.
		m_dMyMoney = m_dMyMoney - m_dEncashmentMoney;
		
		m_adapterBank = new MyAdapter();
		
		//返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_enchashmentNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strBankName = m_textSelectBank.getText().toString().trim();
				String strBankAccount = m_editBankAccount.getText().toString().trim();
				String strBankNumber = m_editBankNumber.getText().toString().trim();
				String strBankMobile = m_editMobile.getText().toString().trim();
				
				// The text "请选择" counts as no bank chosen; picking a list item replaces it.
				if (strBankName.equals("请选择")) {
					Toast.makeText(EncashmentBankActivity.this, "银行卡类型不能为空，请输入。", Toast.LENGTH_SHORT).show();
				} else if (strBankAccount.equals("")) {
					Toast.makeText(EncashmentBankActivity.this, "持卡人姓名不能为空，请输入。", Toast.LENGTH_SHORT).show();
				} else if (strBankNumber.equals("")) {
					Toast.makeText(EncashmentBankActivity.this, "银行卡号不能为空，请输入。", Toast.LENGTH_SHORT).show();
				} else if (strBankNumber.length() < 16) {
					Toast.makeText(EncashmentBankActivity.this, "银行卡号不能少于16位，请确认卡号是否正确。", Toast.LENGTH_SHORT).show();
				} else if (strBankMobile.equals("")) {
					Toast.makeText(EncashmentBankActivity.this, "手机号码不能为空，请输入。", Toast.LENGTH_SHORT).show();
				} else {
					
					Toast toast;
					if( !CMTool.getIsMobile(strBankMobile) ) {
						toast = Toast.makeText(EncashmentBankActivity.this, "", Toast.LENGTH_SHORT); 
						toast.setText("手机号码格式不正确，请重新输入。");
						toast.show();
					} else {
						
						String szSSID = m_app.m_szSessionId;
						
						// The flag is set and the button disabled before sending, so a second tap
						// cannot send a second request and replies count only while this one is
						// pending.
						m_bAdding = true;
						m_enchashmentNextBtn.setEnabled(false);
						AddEncashmentInfo(szSSID, m_dEncashmentMoney, strBankAccount, strBankNumber, strBankName, strBankMobile, m_dMyMoney, "Android客户端提现记录");
					}
					
				}
			}
		});
	
		m_layoutSelectBank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//选择银行卡类型
				if (m_popupBank == null) {
					
					View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
					m_popupBank = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					
					// 需要设置一下此参数，点击外边可消失
					m_popupBank.setBackgroundDrawable(new BitmapDrawable());
					
					// 设置点击窗口外边窗口消失
					m_popupBank.setOutsideTouchable(true);
					
					// 设置弹出窗体动画效果
					m_popupBank.setAnimationStyle(R.style.popup_style);
					
					ListView listOptions = (ListView)view.findViewById(R.id.list_options);
										
					// Runs once, since the popup is built once; the list starts with position 0
					// highlighted before the user picks anything.
					m_adapterBank.setBank();
					listOptions.setAdapter(m_adapterBank);
					listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override									
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							m_adapterBank.setSelectedPos(arg2);
							String szBank = (String)m_adapterBank.getItem(arg2);
							// An empty entry leaves the current bank text unchanged, but the popup
							// still closes.
							if( !szBank.equals("") ) {
								m_textSelectBank.setText(szBank);
							}
							
							m_popupBank.dismiss();
						} 
					});
				} 

				// A tap on the bank row toggles the popup: it hides it if shown and otherwise
				// shows it centred over the title.
				if (m_popupBank.isShowing()) {
					m_popupBank.dismiss();
				} else {
					// 设置弹出窗体可点击								
					m_popupBank.setFocusable(true);
					m_popupBank.showAtLocation(m_textHeaderTitle,Gravity.CENTER, 0, 0);
				}

			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this removal, the shared listener list would keep calling into a destroyed
		// activity.
		m_app.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	
	// 屏幕回退重载
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * 添加提现记录
	 * @param szSSID
	 * @param dGetMoney
	 * @param strBankAccountHolder
	 * @param strBankNumber
	 * @param strBankName
	 * @param strMobile
	 * @param dAmount
	 * @param strRemark
	 */
	private void AddEncashmentInfo(String szSSID, double dGetMoney, String strBankAccountHolder, String strBankNumber, String strBankName, String strMobile, double dAmount, String strRemark) {
		JsonArrayRequest jsonArrayRequest = m_app.m_responseSuccess.AddEncashmentInfo(szSSID, dGetMoney, strBankAccountHolder, strBankNumber, strBankName, strMobile, dAmount, strRemark);
		// The tag names this request in the queue, so it can be found or cancelled by that tag.
		jsonArrayRequest.setTag("addencashmentmoney");
		m_queue.add(jsonArrayRequest);
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// the listener list is shared by every screen: only the ADD_ENCASHMENT reply is ours
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				CmdPacket packet = new CmdPacket();
				packet.SetString(jsonArray.getString(i));
				// Also requiring m_bAdding means a late duplicate reply, after the first one, is
				// ignored.
				if (m_bAdding && packet.GetXns().equals("XNS_IM") && packet.GetCmd().equals("ADD_ENCASHMENT")) {
					OnAddEncashment(packet.GetAttrib("ret"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void OnAddEncashment(String szRet) {
		// Cleared first so that any further ADD_ENCASHMENT packet or error is ignored.
		m_bAdding = false;
		// Written as "ok".equals so that a missing ret attribute (null) counts as a refusal.
		if (!"ok".equals(szRet)) {
			// refused by the server (err_money, err_bank, nologin)
			m_enchashmentNextBtn.setEnabled(true);
			Toast.makeText(EncashmentBankActivity.this, "提现失败，请稍后重试。", Toast.LENGTH_SHORT).show();
			return;
		}
		// The null check covers arriving here without the amount screen having stored itself.
		if (EncashmentActivity.m_instance != null) {
			EncashmentActivity.m_instance.finish();
			EncashmentActivity.m_instance = null;
		}
		
		Intent intent = new Intent(EncashmentBankActivity.this, EncashmentSuccessActivity.class);
		EncashmentBankActivity.this.startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		
		// Finished after starting the success screen, so going back from there does not return to
		// this form.
		EncashmentBankActivity.this.finish();
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		// errors of other screens' requests reach here too: only one while ours is pending counts
		if (!m_bAdding) {
			return;
		}
		// Restores the button so the user can retry after the failure.
		m_bAdding = false;
		m_enchashmentNextBtn.setEnabled(true);
		Toast.makeText(EncashmentBankActivity.this, "提现失败，请稍后重试。", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 绑定银行列表
	 */
	private class MyAdapter extends BaseAdapter {
		private List<String> listTechnology;
		/**
		 * Position 0 is highlighted until the user picks an entry.
		 */
		private int nSelectedPos = 0;

		public MyAdapter() {

		}
		
		public void setBank() {
			listTechnology = CMTool.getBankList();
			nSelectedPos = 0;
		}
		
		public void setSelectedPos(int nPos) {
			nSelectedPos = nPos;
		}

		@Override
		public int getCount() {
			// Before setBank runs, the list is null and the adapter reports no rows.
			return listTechnology == null ? 0 : listTechnology.size();
		}

		@Override
		public Object getItem(int position) {
			return listTechnology.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				holder = new ViewHolder();  
				
				convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null);
				holder.textBank = (TextView) convertView.findViewById(R.id.text_place);  
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}    
					
			holder.textBank.setText(listTechnology.get(position));
			// Background and text colour are set in both branches because a recycled row may keep
			// the colours of an earlier position.
			if (position == nSelectedPos) {
	        	holder.textBank.setBackgroundResource(R.color.red_province);
	        	holder.textBank.setTextColor(EncashmentBankActivity.this.getResources().getColor(R.color.white_color));
			} else {
				holder.textBank.setBackgroundResource(R.color.gray_background);
				holder.textBank.setTextColor(EncashmentBankActivity.this.getResources().getColor(R.color.body_text_color));
			}
							
			return convertView; 
		}
		
		public final class ViewHolder {  
		    public TextView textBank;  
		}
	}
	
}
