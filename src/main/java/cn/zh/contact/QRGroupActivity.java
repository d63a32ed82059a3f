/*
 * Scans QR codes from the camera preview and opens the matching user profile or group chat.
 * surfaceCreated opens the camera and asks for one preview frame; onPreviewFrame decodes that
 * frame with zxing on a new thread and posts the result to m_handler, which runs on the thread
 * that created the activity. A failed decode or a restart_preview message clears m_bDecoding and
 * asks for the next frame, so frames are requested one at a time. A recognised code starts the
 * next screen and finishes this one. onPause drops pending messages and onResume restarts the
 * loop; the camera is released when the surface or the activity is destroyed.
 */
package cn.zh.contact;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import cn.zh.BaseActivity;
import cn.zh.R;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsUserInfo;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫一扫: 相机预览帧交给 zxing 解码; 用户名片(...?userid=N)打开该用户资料, 群名片(...?groupid=N)打开群聊。
 */
public class QRGroupActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera m_camera;
	private MyApplication m_app;
	/**
	 * Set when a frame is taken for decoding and cleared by the handler or onResume, so at most
	 * one decode thread runs at a time.
	 */
	private boolean m_bDecoding = false;
	private final MultiFormatReader m_reader = new MultiFormatReader();

	private final Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success m_bDecoding stays true, so no new frame is requested while the result is
			// handled; an unusable result schedules restart_preview 1000 ms later, which clears
			// the flag.
			if (msg.what == R.id.decode_succeeded) {
				OnScanResult((String) msg.obj);
			} else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
				m_bDecoding = false;
				RequestFrame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrgroup);
		m_app = (MyApplication) getApplication();
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure here leaves the loop stopped; RequestFrame does nothing while m_camera
			// is null.
			m_camera = Camera.open();
			m_camera.setPreviewDisplay(holder);
			m_camera.startPreview();
			RequestFrame();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		CloseCamera();
	}

	/**
	 * A one-shot callback delivers at most one frame per call, which is why every failed decode
	 * must call this again.
	 */
	private void RequestFrame() {
		if (m_camera != null)
			m_camera.setOneShotPreviewCallback(this);
	}

	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (m_bDecoding || data == null)
			return;
		m_bDecoding = true;
		// Read here, on the callback thread, so the worker gets the frame's width and height; the
		// whole frame is used as the crop (left 0, top 0, full size) and is not mirrored.
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread() {
			public void run() {
				Message msg;
				try {
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
							0, 0, size.width, size.height, false);
					// decode throws when no code is found in the frame, which becomes
					// decode_failed below.
					Result result = m_reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
					msg = Message.obtain(m_handler, R.id.decode_succeeded, result.getText());
				} catch (Exception e) {
					msg = Message.obtain(m_handler, R.id.decode_failed);
				}
				msg.sendToTarget();
			}
		}.start();
	}

	// 处理扫描结果
	void OnScanResult(String szText) {
		// Only the first match counts: for "...?userid=42&groupid=7" group 1 is "userid" and group
		// 2 is "42".
		Matcher m = Pattern.compile("[?&](userid|groupid)=(\\d+)").matcher(szText);
		if (!m.find()) {
			Toast.makeText(this, "无法识别的二维码", Toast.LENGTH_SHORT).show();
			m_handler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
			return;
		}
		long ulID = Long.parseLong(m.group(2));
		if (m.group(1).equals("userid")) {
			// A user not in the local cache gets an ImsUserInfo holding only the ID.
			ImsUserInfo info = m_app.GetUserInfo(ulID);
			if (info == null) {
				info = new ImsUserInfo();
				info.m_ulUserID = ulID;
			}
			Intent intent = new Intent(this, UserInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.zhenghe.ImsUserInfo", info);
			intent.putExtras(bundle);
			// Non-friends are marked with the "stranger" extra for the profile screen.
			if (!m_app.m_IMCImpl.IsMyFriend(ulID))
				intent.putExtra("stranger", "stranger");
			startActivity(intent);
		} else {
			// Only groups known to the app are opened; otherwise scanning resumes after 1000 ms.
			if (m_app.GetGroupInfo(ulID) == null) {
				Toast.makeText(this, "您不是该群成员", Toast.LENGTH_SHORT).show();
				m_handler.sendEmptyMessageDelayed(R.id.restart_preview, 1000);
				return;
			}
			Intent intent = new Intent(this, GroupChatActivity.class);
			intent.putExtra("groupid", ulID);
			startActivity(intent);
		}
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}

	private void CloseCamera() {
		if (m_camera != null) {
			m_camera.setOneShotPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing every pending message keeps a delayed restart_preview from requesting frames
		// while paused.
		m_handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared because a decode left running when the activity paused may have had its reply
		// message removed, which would leave the flag set and the loop stalled.
		m_bDecoding = false;
		RequestFrame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CloseCamera();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
