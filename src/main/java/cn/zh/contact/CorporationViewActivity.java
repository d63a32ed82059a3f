/*
 * Supplies the layout, title and view-to-field pairs that CertifiedViewActivity uses for a
 * certified corporation profile.
 */
package cn.zh.contact;

import cn.zh.R;

/**
 * 认证企业资料。
 */
public class CorporationViewActivity extends CertifiedViewActivity {
	protected int GetLayout() {
		return R.layout.activity_corporation_view;
	}

	protected String GetTitleText() {
		return "认证企业";
	}

	/**
	 * A flat array of pairs, each view ID followed by its string key; for example, text_title
	 * shows "company" and text_contactname shows "realname".
	 */
	protected Object[] GetFields() {
		return new Object[] { R.id.text_title, "company", R.id.text_brief, "brief", R.id.text_industory, "industry",
				R.id.text_field, "field", R.id.text_employee, "employee", R.id.text_product, "product",
				R.id.text_scope, "scope", R.id.text_ishightech, "ishightech", R.id.text_contactname, "realname",
				R.id.text_telephone, "telephone", R.id.text_mobile, "mobile", R.id.text_email, "email",
				R.id.text_address, "address" };
	}
}
