/*
 * Shows the user's cash balance and links to cash withdrawal and its history. The activity
 * registers itself with m_app.m_responseSuccess as a response listener in onCreate and unregisters
 * in onDestroy. Each onResume queues a request tagged "mymoney" built from the session id.
 * Responses arrive as a JSON array of packet strings, each parsed into a CmdPacket and dispatched
 * by namespace and command; FETCH_MONEY stores and displays the balance and hides the spinner. The
 * withdraw button only opens EncashmentActivity when the stored balance is positive.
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
import cn.zh.app.CmdPacket;
import cn.zh.app.IHttpRequest;
import cn.zh.app.MyApplication;
import cn.zh.view.ProgressWheel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.DecimalFormat;

import org.json.JSONArray;

public class MyWealthActivity extends BaseActivity implements IHttpRequest {

    private Button m_enchashmentBtn;
    private Button m_btnBack;
    private TextView m_textHeaderTitle;
    private TextView m_textRight;
    private TextView m_textMyWealth;
    private MyApplication m_app;
    private RequestQueue m_queue;
    /**
     * Stays 0 until the first FETCH_MONEY packet, so the withdraw button refuses before the
     * balance has loaded.
     */
    private double m_dMyMoney;
    private RelativeLayout m_layoutProgress;
    private ProgressWheel m_progressWheel;
    private ImageView m_imageLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wealth);
        m_app = (MyApplication) getApplication();
        m_queue = m_app.getmRequestQueue();
        // Must be paired with RemovePacketNotifyListener in onDestroy so the destroyed activity
        // stops receiving responses.
        m_app.m_responseSuccess.AddPacketNotifyListener(this);
        m_btnBack = (Button) findViewById(R.id.button_back);
        m_enchashmentBtn = (Button) findViewById(R.id.enchashment_btn);
        m_textMyWealth = (TextView) findViewById(R.id.text_my_wealth);
        m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
        m_textRight = (TextView) findViewById(R.id.text_right);
        m_layoutProgress = (RelativeLayout) findViewById(R.id.progress);
        m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
        m_imageLogo = (ImageView) findViewById(R.id.image_logo);
        // The spinner runs until OnFetchMoney or OnHttpRequestError hides it.
        m_progressWheel.resetCount();
        m_progressWheel.spin();
        m_textHeaderTitle.setText("我的现金");
        m_textRight.setVisibility(View.VISIBLE);
        m_textRight.setText("提现记录");

        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        m_textRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyWealthActivity.this, EncashmentRecordListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        m_enchashmentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strictly positive only; 0, a negative value, or a balance not yet loaded shows
                // the toast instead.
                if (m_dMyMoney > 0) {
                    Intent intent = new Intent(MyWealthActivity.this, EncashmentActivity.class);
                    intent.putExtra("mymoney", m_dMyMoney);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    Toast.makeText(MyWealthActivity.this, "您的现金为0.00元，不能提现。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Fetches again on every resume, so the balance is refreshed after returning from a
        // withdrawal.
        FetchMoney();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels queued or running requests with the "mymoney" tag; Volley delivers no response
        // for a cancelled request.
        m_queue.cancelAll("mymoney");
        m_app.m_responseSuccess.RemovePacketNotifyListener(this);
    }

    private void FetchMoney() {
        String szSSID = m_app.m_szSessionId;
        JsonArrayRequest request = m_app.m_responseSuccess.GetMyMoney(szSSID);
        // The tag lets onDestroy cancel this request through cancelAll.
        request.setTag("mymoney");
        m_queue.add(request);
    }

    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        // Packets with any other namespace or command are ignored.
        if (szXNS.equals("XNS_IM") && szCmd.equals("FETCH_MONEY")) {
            OnFetchMoney(InCmdPacket);
        }
    }

    private void OnFetchMoney(CmdPacket InCmdPacket) {
        m_dMyMoney = InCmdPacket.GetAttribDB("sum");
        // The pattern always prints at least one integer digit and exactly two decimals, e.g. 5.5
        // becomes "5.50" and 0.126 becomes "0.13".
        DecimalFormat df = new DecimalFormat("######0.00");
        m_textMyWealth.setText("￥" + df.format(m_dMyMoney));
        m_layoutProgress.setVisibility(View.GONE);
        m_progressWheel.setVisibility(View.GONE);
        m_progressWheel.stopSpinning();
        m_imageLogo.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the slide-out animation; the event is still passed on to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray) {
        // Each element is parsed and dispatched on its own; an element that fails is printed and
        // skipped, and the rest are still processed.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String str = jsonArray.getString(i);
                CmdPacket InCmdPacket = new CmdPacket();
                InCmdPacket.SetString(str);
                OnC2SReceivedPacket(InCmdPacket);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void OnHttpRequestError(String szErrorMsg) {
        // Any error, "Empty" (no balance data), a network error or a body that is not JSON, hides
        // the spinner; the balance text is left as is.
        m_layoutProgress.setVisibility(View.GONE);
        m_progressWheel.setVisibility(View.GONE);
        m_progressWheel.stopSpinning();
        m_imageLogo.setVisibility(View.GONE);
    }
}
