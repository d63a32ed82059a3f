package cn.zh;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 各界面的基类: 布局自带标题栏, 不要系统标题
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// PersonalCenterActivity runs onCreate again after logout: the window then has its content already
		if (getWindow().peekDecorView() == null)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
