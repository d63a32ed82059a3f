/*
 * A base activity whose back key finishes it with a left-to-right slide transition.
 */
package cn.zh.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import cn.zh.R;

public class MainTabActivity extends Activity{
	private boolean m_bExit = false;

	private Handler m_backHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_bExit = false;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode,  KeyEvent event) {
		// Returning true consumes the back press, so default handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK ) { 
			MainTabActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
			
		return super.onKeyDown(keyCode, event); 
	}
}
