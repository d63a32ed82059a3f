/*
 * Supplies the layout, title and view-to-field pairs that CertifiedViewActivity uses for a
 * certified expert profile.
 */
package cn.zh.contact;

import cn.zh.R;

/**
 * 认证专家资料。
 */
public class ExpertViewActivity extends CertifiedViewActivity {
	protected int GetLayout() {
		return R.layout.activity_expert_view;
	}

	protected String GetTitleText() {
		return "认证专家";
	}

	/**
	 * A flat array of pairs, each view ID followed by its string key; for example, text_address
	 * shows "province".
	 */
	protected Object[] GetFields() {
		return new Object[] { R.id.text_name, "realname", R.id.text_title, "title", R.id.text_brief, "brief",
				R.id.text_field, "field", R.id.text_firstcompany, "firstcompany", R.id.text_secondcompany, "secondcompany",
				R.id.text_address, "province" };
	}
}
