/*
 * Supplies the layout, title and field list for the certified customer-service profile screen.
 */
package cn.zh.contact;

import cn.zh.R;

/**
 * 认证客服资料。
 */
public class ServicerViewActivity extends CertifiedViewActivity {
	protected int GetLayout() {
		return R.layout.activity_servicer_view;
	}

	protected String GetTitleText() {
		return "认证客服";
	}

	/**
	 * Entries alternate a view id and an attribute name, e.g. text_field is paired with
	 * "servicetype".
	 */
	protected Object[] GetFields() {
		return new Object[] { R.id.text_name, "realname", R.id.text_brief, "brief", R.id.text_certify, "certify",
				R.id.text_field, "servicetype", R.id.text_telephone, "telephone", R.id.text_mobile, "mobile",
				R.id.text_email, "email", R.id.text_address, "address" };
	}
}
