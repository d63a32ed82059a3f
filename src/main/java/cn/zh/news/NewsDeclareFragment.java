package cn.zh.news;

/** Page "申报": project-declaration notices. */
public class NewsDeclareFragment extends NewsTypeListFragment {
	@Override
	protected String GetNewsType() {
		return "项目申报";
	}
}
