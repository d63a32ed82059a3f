/*
 * Only fills NewsTypeListFragment's hooks: the news type "会议通知" and this page's layout, list and
 * row view ids.
 */
package cn.zh.meeting;

import cn.zh.R;
import cn.zh.news.NewsTypeListFragment;

/** Page "会议": meeting notices (layout activity_meeting_main, rows list_meeting_item). */
public class MeetingMainFragment extends NewsTypeListFragment {
	@Override
	protected String GetNewsType() {
		return "会议通知";
	}

	@Override
	protected int LayoutId() {
		return R.layout.activity_meeting_main;
	}

	@Override
	protected int ListId() {
		return R.id.list_meeting;
	}

	@Override
	protected int RowLayoutId() {
		return R.layout.list_meeting_item;
	}

	@Override
	protected int RowTitleId() {
		return R.id.text_meeting_title;
	}

	@Override
	protected int RowInfoId() {
		return R.id.text_meeting_name;
	}
}
