/*
 * Turns a phone shake into a request for a news item. The accelerometer is listened to only
 * between onResume and onPause. A reading whose magnitude exceeds SHAKE_THRESHOLD sends SHAKE_NEWS
 * through the application's packet channel and sets m_bWaiting. The SHAKE_NEWS reply is taken only
 * while waiting. An empty reply rearms shaking; a newsid opens NewsHistoryViewActivity with
 * typemark "shake".
 */
package cn.zh.personal;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.CmdPacket;
import cn.zh.app.IPacketNotify;
import cn.zh.app.MyApplication;

/**
 * Shake for news: a shake of the phone (accelerometer) asks the server for a news item, which then opens in
 * NewsHistoryViewActivity.
 */
public class NewsShakeActivity extends BaseActivity implements SensorEventListener, IPacketNotify
{
	/** Acceleration (m/s², gravity included) above which a movement counts as a shake. */
	private static final float	SHAKE_THRESHOLD = 19f;

	private MyApplication	m_app;
	private SensorManager	m_sensorManager;
	private ImageView		m_imageLight;
	/**
	 * True from a shake until an empty reply or the next onResume; while true, further shakes send
	 * nothing.
	 */
	private boolean			m_bWaiting;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_shake);
		((TextView)findViewById(R.id.edit_text)).setText("摇一摇");
		m_imageLight = (ImageView)findViewById(R.id.image_news_light);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_app = (MyApplication)getApplication();
		m_app.AddPacketNotifyListener(this);
		m_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rearms shaking on every resume, including the return from an item opened by a previous
		// shake.
		m_bWaiting = false;
		m_imageLight.setVisibility(View.INVISIBLE);
		// Registered here and unregistered in onPause, so sensor events arrive only while the page
		// is in front.
		m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The magnitude includes gravity, so a phone at rest reads about 9.8 and the threshold
		// needs roughly twice that.
		if (!m_bWaiting && Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD)
		{
			m_bWaiting = true;
			m_imageLight.setVisibility(View.VISIBLE);
			m_app.SendCmdPacket(new CmdPacket("XNS_IM", "SHAKE_NEWS", m_app.GetLocalUserID(), m_app.GetLocalUserID()));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		if (m_bWaiting && InCmdPacket.GetXns().equals("XNS_IM") && InCmdPacket.GetCmd().equals("SHAKE_NEWS"))
		{
			m_imageLight.setVisibility(View.INVISIBLE);
			// An empty reply allows another shake. A newsid leaves m_bWaiting true until onResume,
			// so further shakes send nothing while the opened item starts.
			if (InCmdPacket.GetAttrib("ret").equals("empty"))
			{
				m_bWaiting = false;
				return;
			}
			Intent intent = new Intent(this, NewsHistoryViewActivity.class);
			intent.putExtra("newsid", InCmdPacket.GetAttribUL("newsid"));
			intent.putExtra("typemark", "shake");
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		m_app.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
