/*
 * Shows the details of one withdrawal whose ID arrives in the "getmoneyid" extra. onCreate starts
 * the progress wheel, registers with the application's shared packet notifier and queues a single
 * request tagged "encashmentinfoview". The JSON array reply is split into CmdPackets, and the
 * withdrawal-detail packet is copied into m_redEnvelopeGetMoney and rendered into the text views.
 * onDestroy cancels the tagged request and removes the listener.
 */
package cn.zh.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.data.RedEnvelopeGetMoney;
import cn.zh.view.ProgressWheel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 提现记录详情页
 * */
public class EncashmentRecordViewActivity extends BaseActivity implements IHttpRequest {
	private TextView m_textHeaderTitle; // 顶部的标题
	private Button m_btnBack; // 返回

	private TextView m_textState;
	private TextView m_textEnchashment;
	private TextView m_textTime;
	private TextView m_textEncashmentInfo; // 提现的银行卡信息
	private TextView m_textMoblie; // 手机号
	/**
	 * Holds only the ID until the reply fills in the remaining fields through
	 * PopCmdPacketToRedEnvelopeGetMoney.
	 */
	private RedEnvelopeGetMoney m_redEnvelopeGetMoney;
	private RequestQueue m_queue;
	private MyApplication m_application;
	private RelativeLayout m_layoutProgress;
	private ProgressWheel m_progressWheel;
	private ImageView m_imageLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encashment_record_view);

		Intent intent = getIntent();

		m_redEnvelopeGetMoney = new RedEnvelopeGetMoney();
		// A missing extra yields ID 0, which is still sent in the request as is.
		m_redEnvelopeGetMoney.m_ulGetMoneyID = intent.getLongExtra("getmoneyid", 0);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("提现记录");

		m_textState = (TextView) findViewById(R.id.text_state);
		m_textEnchashment = (TextView) findViewById(R.id.text_enchashment);
		m_textTime = (TextView) findViewById(R.id.text_time);
		m_textEncashmentInfo = (TextView) findViewById(R.id.text_encashment_info);
		m_textMoblie = (TextView) findViewById(R.id.text_moblie);
		m_layoutProgress = (RelativeLayout) findViewById(R.id.layout_progress);

		// 加载中动画
		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView) findViewById(R.id.image_logo);
		m_progressWheel.resetCount();
		m_progressWheel.spin();

		// 返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		FetchNews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_queue.cancelAll("encashmentinfoview");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returns true, so the back key is consumed here after finishing; the list screen
			// instead passes it on to the superclass.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Requests the single record by ID; the tag lets onDestroy cancel it.
	 */
	private void FetchNews() {
		JsonArrayRequest request = m_application.m_responseSuccess
				.GetEncashmentInfoView(m_redEnvelopeGetMoney.m_ulGetMoneyID);
		request.setTag("encashmentinfoview");
		m_queue.add(request);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray response) {
		// Each element is parsed as its own packet; a bad element is logged and skipped.
		for (int i = 0; i < response.length(); i++) {
			try {
				String szContent = response.getString(i);
				CmdPacket newcmdpacket = new CmdPacket();
				newcmdpacket.SetString(szContent);
				OnC2SReceivedPacket(newcmdpacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		if (m_layoutProgress.getVisibility() != View.VISIBLE)
			return; // loaded already: another screen's error
		m_layoutProgress.setVisibility(View.GONE);
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		// No toast is shown once the activity is finishing.
		if (isFinishing() == false) {
			Toast.makeText(this, "加载失败,请稍后重试", Toast.LENGTH_SHORT).show();
		}
		try {
			JSONObject object = new JSONObject(szErrorMsg);
			String ret = object.getString("ret");
			if (ret != null) {
				if (ret.equals("Empty")) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only the single-record command in the XNS_IM namespace is handled.
		if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_RED_ENVELOPE_GET_MONEY")) {
			OnFetchEncashmentRecord(InCmdPacket);
		}
	}

	private void OnFetchEncashmentRecord(CmdPacket InCmdPacket) {
		// The loading views are hidden before the packet is parsed, so from here on
		// OnHttpRequestError returns early, even if rendering below fails.
		m_layoutProgress.setVisibility(View.GONE);
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);
		m_application.m_IMCImpl.PopCmdPacketToRedEnvelopeGetMoney(InCmdPacket, m_redEnvelopeGetMoney);
		// The record is filled in either way; the text views are set only while the activity is
		// not finishing.
		if (isFinishing() == false) {
			
			// Same state codes as the list row: 0 is pending, 1 is success and anything else is
			// failure; the failure text adds that the amount went back to the cash balance.
			long ulState = m_redEnvelopeGetMoney.m_ulState;
			if(ulState == 0 ){
				m_textState.setText("正在提现中");
				m_textState.setTextColor(getResources().getColor(R.color.selector_gray_text_color));
			}else if(ulState == 1 ){// 已到账
				m_textState.setText("提现成功");
				m_textState.setTextColor(getResources().getColor(R.color.green));
			}else{// 提现失败
				m_textState.setText("提现失败(银行账户信息错误,提现金额已退回我的现金)");
				m_textState.setTextColor(getResources().getColor(R.color.red_color));
			}
			
			DecimalFormat dFormat = new DecimalFormat("######0.00");
			// Shown as a debit with two decimals, e.g. "100" becomes -100.00; m_szGetMoney must
			// parse as a number.
			m_textEnchashment.setText("-" + dFormat.format(Double.parseDouble(m_redEnvelopeGetMoney.m_szGetMoney)));
			m_textTime.setText(String.format("提现时间: %s", CMTool.getNewsFormatedTime(m_redEnvelopeGetMoney.m_ulEnchashmentDate)));
			m_textMoblie.setText(m_redEnvelopeGetMoney.m_szMobile);
			// 截取银行账号最后五位
			String szBankNum = m_redEnvelopeGetMoney.m_szBankNumber;
			// Keeps only the last five characters, e.g. "123456789" gives "56789", so the bank
			// number must be at least five characters long; the result reads as bank name, masked
			// number, then account holder.
			szBankNum = szBankNum.substring(szBankNum.length() - 5);
			String bankAccount = m_redEnvelopeGetMoney.m_szBankName + "(" + szBankNum + ") "
					+ m_redEnvelopeGetMoney.m_szBankAccountHolder;

			m_textEncashmentInfo.setText(bankAccount);

		}

	}
}
