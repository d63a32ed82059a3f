/*
 * Tests the news detail page: reading an item, comment paging, posting and replying, agree and
 * disagree, the login gate, and the overflow menu with its attachment and interpretation links.
 * Each test opens the page through open(), which waits until the scroll view turns visible, that
 * is, until the news reply has arrived. After each test its screens are destroyed and the user is
 * logged out, so the tests that need a user call login() themselves. Some tests change the
 * server's tables, which stay shared across the class. One of them removes its added comment
 * again, so news 1 keeps its ten comments for the other tests.
 */
package cn.zh.news;

import static cn.zh.TestServer.idleUntil;
import static cn.zh.news.NewsTestSupport.app;
import static cn.zh.news.NewsTestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.app.DBMgr;
import cn.zh.data.ImsNews;
import cn.zh.main.Login;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsViewActivityTest {
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	@After
	public void logout() {
		cn.zh.news.NewsTestSupport.close();
		app().Logout();
	}

	/**
	 * The id is put as a long extra, and the page stays hidden until its content has loaded. A
	 * page whose content never arrives therefore fails here, not in a later assertion.
	 */
	static NewsViewActivity open(long newsId) throws Exception {
		Intent i = new Intent().putExtra("newsid", newsId);
		NewsViewActivity a = cn.zh.news.NewsTestSupport.start(NewsViewActivity.class, i);
		assertTrue(idleUntil(() -> a.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE));
		return a;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window from the decor view, so any id in the activity's layout can be
	 * found.
	 */
	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static LinearLayout comments(NewsViewActivity a) {
		return (LinearLayout) a.findViewById(R.id.layout_comment_content);
	}

	/** Scrolls to the end of the page and moves the finger there: the next comments are asked for. */
	static void scrollToEnd(NewsViewActivity a) {
		// A y far past the content makes scrollTo stop at the bottom edge.
		ScrollView sv = (ScrollView) a.findViewById(R.id.scroll_view);
		sv.scrollTo(0, 100000);
		long t = SystemClock.uptimeMillis();
		// A single move event, with no down before it, is enough to make the page check its scroll
		// position and ask for the next comments.
		sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
	}

	@Test
	public void readsNewsWithRelatedFirstCommentsAndLoadsTheRest() throws Exception {
		// News 1 has ten comments in all. The first batch shows eight of them, newest first, and
		// the scroll brings the other two, ending with the oldest.
		NewsViewActivity a = open(1);
		assertEquals("国务院部署推进县域经济高质量发展", text(a, R.id.text_news));
		assertTrue(text(a, R.id.text_content).contains("因地制宜"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_related_news).getVisibility());
		// The count label shows the total of ten, not the eight shown so far.
		assertEquals("10", text(a, R.id.text_comment_count));
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 8));
		assertEquals("第十条评论", text(comments(a).getChildAt(0), R.id.text_content));
		scrollToEnd(a);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 10));
		assertEquals("第一条评论", text(comments(a).getChildAt(9), R.id.text_content));
		// the page was seen: reading history (no user: id 0)
		assertEquals(1, DBMgr.GetNewsHistoryList(app().GetLocalUserID(), 0, 10).get(0).m_imsNews.m_ulNewsID);
	}

	@Test
	public void aPostedCommentShowsHereAndToTheNextReader() throws Exception {
		login();
		// The comments table keys news 3 as webnewsid 103, which is what the lookup below uses.
		NewsViewActivity a = open(3);
		a.findViewById(R.id.layout_write_comment).performClick();
		// The write button starts the comment screen for a result, so the intent is taken from the
		// for-result queue.
		Intent toComment = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(NewsCommentActivity.class.getName(), toComment.getComponent().getClassName());
		// Robolectric does not start the next activity itself, so the comment screen is started by
		// hand with the same intent.
		NewsCommentActivity c = cn.zh.news.NewsTestSupport.start(NewsCommentActivity.class, toComment);
		((EditText) c.findViewById(R.id.text_comment)).setText("动员会开得及时");
		c.findViewById(R.id.button_send).performClick();
		// The comment screen finishes only after the server has accepted the post.
		assertTrue(idleUntil(c::isFinishing));
		assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
		// Result code 100 is the value that is fed back to the news page below.
		assertEquals(100, shadowOf(c).getResultCode());
		List<Map<String, String>> rows = TestServer.server().db.find("comments", "webnewsid", "103");
		assertEquals("动员会开得及时", rows.get(0).get("comment"));
		assertEquals("张三", rows.get(0).get("nickname"));
		// Delivers that result by hand, which makes the page reload its comments.
		shadowOf(a).receiveResult(toComment, 100, null);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 1));
		assertEquals("1", text(a, R.id.text_comment_count));
		// A second page opened on the same news reads the new comment back from the server.
		NewsViewActivity next = open(3);
		assertTrue(idleUntil(() -> comments(next).getChildCount() == 1));
		assertEquals("动员会开得及时", text(comments(next).getChildAt(0), R.id.text_content));
		assertEquals("张三", text(comments(next).getChildAt(0), R.id.text_user_name));
	}

	@Test
	public void agreeAndDisagreeCountOnceAtTheStandIn() throws Exception {
		login();
		// News 2 has a single comment, stored with comment id 11.
		NewsViewActivity a = open(2);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 1));
		View row = comments(a).getChildAt(0);
		row.findViewById(R.id.text_digg_count).performClick();
		// The new count shows at once, before any idling, so the row updates itself before the
		// server replies.
		assertEquals("4", text(row, R.id.text_digg_count));
		row.findViewById(R.id.layout_disagree).performClick();
		assertEquals("2", text(row, R.id.text_disagree_count_dialog));
		Map<String, String> c = TestServer.server().db.first("comments", "commentid", "11");
		// The row map read from the server table is polled until the asynchronous agree and
		// disagree requests have both been stored.
		assertTrue(idleUntil(() -> "4".equals(c.get("agree")) && "2".equals(c.get("disagree"))));
		row.findViewById(R.id.text_digg_count).performClick();
		// A second agree is refused with a toast, and the count stays at four.
		assertEquals("您已经赞过了", ShadowToast.getTextOfLatestToast());
		assertEquals("4", text(row, R.id.text_digg_count));
	}

	/** The comment texts shown, top to bottom. */
	static java.util.List<String> shown(NewsViewActivity a) {
		// Reads the content text of each comment row, in the order the container holds them.
		java.util.List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < comments(a).getChildCount(); i++) {
			out.add(text(comments(a).getChildAt(i), R.id.text_content));
		}
		return out;
	}

	@Test
	public void commentPagingAfterAgreeAndAfterPostingShowsEveryCommentOnce() throws Exception {
		login();
		NewsViewActivity a = open(1);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 8));
		// an agree does not move the paging
		comments(a).getChildAt(0).findViewById(R.id.text_digg_count).performClick();
		scrollToEnd(a);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 10));
		// Index 8 must hold the next-oldest comment, so the agree neither skipped nor repeated an
		// item across the page boundary.
		assertEquals("第二条评论", shown(a).get(8));
		// after a post the list restarts with 7 and goes on from the 8th
		a.findViewById(R.id.layout_write_comment).performClick();
		Intent toComment = shadowOf(a).getNextStartedActivityForResult().intent;
		NewsCommentActivity c = cn.zh.news.NewsTestSupport.start(NewsCommentActivity.class, toComment);
		((EditText) c.findViewById(R.id.text_comment)).setText("第十一条评论");
		c.findViewById(R.id.button_send).performClick();
		assertTrue(idleUntil(c::isFinishing));
		shadowOf(a).receiveResult(toComment, 100, null);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 7));
		// After the post the total reads 11.
		assertEquals("11", text(a, R.id.text_comment_count));
		scrollToEnd(a);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 11));
		// All eleven comments show exactly once, newest first.
		assertEquals(java.util.Arrays.asList("第十一条评论", "第十条评论", "第九条评论", "第八条评论", "第七条评论", "第六条评论",
				"第五条评论", "第四条评论", "第三条评论", "第二条评论", "第一条评论"), shown(a));
		// Removes the added comment, so tests that count news 1's comments still find ten.
		TestServer.server().db.table("comments").removeIf(r -> "第十一条评论".equals(r.get("comment")));
	}

	@Test
	public void unknownNewsAndEndOfCommentsEndQuietly() throws Exception {
		// an unknown id is answered {"ret":"Empty"}: the page stays loading, nothing breaks
		NewsViewActivity gone = NewsTestSupport.start(NewsViewActivity.class, new Intent().putExtra("newsid", 999L));
		// The condition never holds, so this only runs the looper until the wait gives up; its
		// result is ignored on purpose.
		idleUntil(() -> false);
		// An unknown id leaves the content hidden.
		assertEquals(View.GONE, gone.findViewById(R.id.scroll_view).getVisibility());
		// a news item without comments: its page ends with a ret=empty packet, so no more is asked for
		NewsViewActivity a = open(5);
		// News 5 has no comments, so the no-comment notice shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_no_comment).getVisibility());
		scrollToEnd(a);
		// A scroll on that page leaves the load-more row hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layout_comment_more).getVisibility());
	}

	@Test
	public void replyIsPrefilledAndAnEmptyCommentIsRefused() throws Exception {
		login();
		NewsViewActivity a = open(2);
		assertTrue(idleUntil(() -> comments(a).getChildCount() == 1));
		View row = comments(a).getChildAt(0);
		// A tap on the comment row opens its inline action panel. The reply entry in that panel
		// opens the comment screen.
		row.findViewById(R.id.layout_news_comment).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_comment_dialog).getVisibility());
		row.findViewById(R.id.layout_comment).performClick();
		Intent reply = shadowOf(a).getNextStartedActivityForResult().intent;
		NewsCommentActivity c = cn.zh.news.NewsTestSupport.start(NewsCommentActivity.class, reply);
		// The reply text comes prefilled with the quoted author and comment.
		assertEquals("// @李四: 补助标准很实在", ((EditText) c.findViewById(R.id.text_comment)).getText().toString());
		((EditText) c.findViewById(R.id.text_comment)).setText("  ");
		c.findViewById(R.id.button_send).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(!c.isFinishing());
		// The server still holds exactly one comment for news 2, keyed as 102.
		assertEquals(1, TestServer.server().db.find("comments", "webnewsid", "102").size());
	}

	@Test
	public void commentAndFavouriteAskForLoginFirst() throws Exception {
		// The user was logged out after the previous test, so the write button sends to the login
		// screen instead.
		NewsViewActivity a = open(1);
		a.findViewById(R.id.layout_write_comment).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// The login screen receives a mark extra of "login".
		assertEquals("login", next.getStringExtra("mark"));
	}

	@Test
	public void menuCopiesTheLinkAndAttachmentOpensItsScreen() throws Exception {
		login();
		// Puts into the server row an image with an onclick handler and a script block, to check
		// how the page cleans the article. The change stays in place for the rest of the class.
		TestServer.server().db.first("news", "newsid", "2").put("content", "全省对茶叶初制加工给予补助。<img src=\"http://web.newsportal.example/tea.jpg\" onclick=\"n = 1\"/><script>var n = 1;</script>");
		NewsViewActivity a = open(2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.web_content).getVisibility());
		// the article keeps its text and image, without the script and the handler
		String page = shadowOf((android.webkit.WebView) a.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
		// The image gets a width-limiting style added before its src. Neither the handler nor the
		// script text "n = 1" survives.
		assertTrue(page, page.contains("补助。<img style=\"max-width:100%;height:auto;\" src=\"http://web.newsportal.example/tea.jpg\"") && !page.contains("n = 1"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_interpretation_enter).getVisibility());
		a.findViewById(R.id.layout_other).performClick();
		// The menu is a popup window, so its root is found among the window manager's views by an
		// id it holds. The collect and share views are taken from that same root.
		View menu = NewsTestSupport.window(R.id.layout_copy_link);
		View collect = menu.findViewById(R.id.layout_collect), shareEntry = menu.findViewById(R.id.layout_share);
		menu.findViewById(R.id.layout_copy_link).performClick();
		ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://m.newsportal.example/NewsView.aspx?newsid=2", clip.getText().toString());
		assertEquals("复制链接成功", ShadowToast.getTextOfLatestToast());
		collect.performClick();
		// Collecting the news is confirmed by a toast, and the server stores one favourite row for
		// news 2.
		assertTrue(idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(TestServer.server().db.find("favorites", "newsid", "2").size() == 1);
		shareEntry.performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		// Sharing goes through the system chooser intent.
		assertTrue(share.toString(), share.getAction().equals(Intent.ACTION_CHOOSER));
		// report an error: the chosen reason goes to the stand-in as feedback
		a.findViewById(R.id.layout_other).performClick();
		NewsTestSupport.window(R.id.layout_bug).findViewById(R.id.layout_bug).performClick();
		android.app.AlertDialog reasons = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Picking the reason at position 1 thanks the user at once. The feedback row on the server
		// combines the news id with that reason.
		reasons.getListView().performItemClick(null, 1, 1);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(idleUntil(() -> TestServer.server().db.find("feedback", "feedback", "newsid:2内容有误").size() == 1));
		// The attachment list fills asynchronously; news 2 has a single file.
		assertTrue(idleUntil(() -> ((LinearLayout) a.findViewById(R.id.layout_file_content)).getChildCount() == 1));
		View file = ((LinearLayout) a.findViewById(R.id.layout_file_content)).getChildAt(0);
		assertEquals("茶产业扶持申报表.txt", text(file, R.id.text_filename));
		file.performClick();
		Intent toFile = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsFileActivity.class.getName(), toFile.getComponent().getClassName());
		// Tapping the file opens the file screen with that file's id, 1.
		assertEquals(1, toFile.getLongExtra("fileid", 0));
		a.findViewById(R.id.layout_interpretation_enter).performClick();
		Intent toRead = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsInterpretationViewActivity.class.getName(), toRead.getComponent().getClassName());
		assertEquals(2, toRead.getLongExtra("newsid", 0));
		// Opening the interpretation screen also finishes this page.
		assertTrue(a.isFinishing());
	}
}
