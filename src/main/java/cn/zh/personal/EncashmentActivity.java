/*
 * First step of a cash withdrawal. It reads the withdrawable balance from the "mymoney" extra,
 * limits the typed amount to two decimals, and validates it before opening EncashmentBankActivity
 * with both the balance and the amount. On a valid amount it stores itself in the static
 * m_instance, so the bank screen can close this screen once the withdrawal succeeds.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;

/**
 * 提现
 *
 */
public class EncashmentActivity extends BaseActivity {

	private Button m_btnBack = null;
	private Button m_enchashmentNextBtn = null;
	private EditText m_editEncashment = null;
	private TextView m_textHeaderTitle = null;
	/**
	 * Withdrawable balance; 0 when the caller sent no "mymoney" extra.
	 */
	private double m_dMyMoney = 0;
	/**
	 * Set only when moving on to the bank screen; EncashmentBankActivity finishes it and resets it
	 * to null after a successful request.
	 */
	public static EncashmentActivity m_instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encashment);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_enchashmentNextBtn = (Button) findViewById(R.id.enchashment_next_btn);
		m_editEncashment = (EditText) findViewById(R.id.edit_encashment);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("现金提现");
		
		Intent intent = getIntent();
		m_dMyMoney = intent.getDoubleExtra("mymoney", 0);//可提现金额
		
		//返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		//限制输入小数点后俩位
		m_editEncashment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();
				int d = temp.indexOf(".");
				if (d >= 0) {
					// Counts digits after the point. For "12.345", d is 2 and 6 - 2 - 1 = 3 > 2,
					// so the character at d + 3 is removed, giving "12.34". The deletion fires
					// this listener again, so a longer tail is trimmed one character at a time.
					if ((temp.length() - d - 1) > 2) {
						edt.delete(d + 3, d + 4);
					} else if (d == 0) { // 第一个数为"."
						edt.delete(d, d + 1);
					}
				}
			} 
		}); 
		
		//下一步
		m_enchashmentNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_editEncashment.getText().toString().equals("")) {
					Toast.makeText(EncashmentActivity.this, "请输入您的提现金额。", Toast.LENGTH_SHORT).show();
				} else {
				
					double dEncashment = Double.parseDouble(m_editEncashment.getText().toString());
					
					// Checks run in order: over the balance, then negative, then zero. With a
					// balance of 100, an amount of 150 gets the balance message.
					if (m_dMyMoney < dEncashment) {
						Toast.makeText(EncashmentActivity.this, "当前现金为" + m_dMyMoney + "元，提现不能超出可提现金额", Toast.LENGTH_SHORT).show();
					} else if (dEncashment < 0) {
						Toast.makeText(EncashmentActivity.this, "您的提现金额不正确，不能提现。", Toast.LENGTH_SHORT).show();
					} else if (dEncashment == 0) {
						Toast.makeText(EncashmentActivity.this, "您的提现金额不能为0，请输入您的提现金额。", Toast.LENGTH_SHORT).show();
					} else {
						
						// Kept so the next screen can close this one after the server accepts the
						// withdrawal.
						m_instance = EncashmentActivity.this;
						
						Intent intent = new Intent(EncashmentActivity.this, EncashmentBankActivity.class);
						intent.putExtra("mymoney", m_dMyMoney);
						intent.putExtra("encashmentmoney", dEncashment);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					
				}
			}
		});
		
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

}
