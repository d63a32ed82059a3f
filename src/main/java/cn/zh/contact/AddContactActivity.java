/*
 * Shows the add-contact menu, where each row opens its own activity sliding in from the right.
 * Back, by button or key, closes the menu with the reverse slide.
 */
package cn.zh.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.zh.BaseActivity;
import cn.zh.R;

/**
 * 添加: 查找好友、新建好友分组、扫一扫、客服、专家、推荐联系人。
 */
public class AddContactActivity extends BaseActivity {
	/**
	 * ROWS and TARGETS are parallel arrays: the view at index i opens the class at the same index.
	 * Both must keep the same order and length.
	 */
	private static final int[] ROWS = { R.id.layout_add_friend, R.id.layout_create_user_group, R.id.layout_scan,
			R.id.layout_add_service, R.id.layout_add_expert, R.id.layout_contact_recommend };
	private static final Class<?>[] TARGETS = { SearchFriendActivity.class, UserGroupCreateActivity.class,
			QRGroupActivity.class, ServiceListActivity.class, ExpertListActivity.class, ContactRecommendActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		((TextView) findViewById(R.id.edit_text)).setText("添加");
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		for (int i = 0; i < ROWS.length; i++) {
			// Copied into a final local so that each listener keeps its own target.
			final Class<?> target = TARGETS[i];
			findViewById(ROWS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(AddContactActivity.this, target));
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled here so the hardware back key plays the same closing animation as the back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
