package cn.zh.news;

/** Page "政策": policy news. */
public class NewsPolicyFragment extends NewsTypeListFragment {
	@Override
	protected String GetNewsType() {
		return "政策法规";
	}
}
