/*
 * Static confirmation screen for a submitted cash withdrawal: it sets the header title and loads
 * no data. The header back button, the acknowledge button and the hardware back key all finish it
 * with the same slide-out-to-the-right transition.
 */
package cn.zh.personal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;

/**提现提交成功后跳转页类
 * */
public class EncashmentSuccessActivity extends BaseActivity {

	private Button m_btnBack; // 返回
	private Button m_SuccessBtn;// "知道了" 按钮
	private TextView m_textHeaderTitle; // 顶部的标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encashment_success);

		// 初始化顶部导航栏
		m_btnBack = (Button) findViewById(R.id.button_back);
		// The acknowledge button behaves exactly like the header back button.
		m_SuccessBtn = (Button) findViewById(R.id.success_btn);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("现金提现");

		// 返回按钮
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		// 知道了按钮
		m_SuccessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the transition and is then also passed to the superclass
		// rather than consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
}
