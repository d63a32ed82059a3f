/*
 * Exercises the local store DBMgr on the Robolectric application: the last-login record, the
 * per-user news history and the per-user chat history. Init runs before every test. Each test
 * inserts its own rows and checks what the getters return, including order, paging by offset and
 * count, and clearing per user, per friend or for all friends.
 */
package cn.zh.app;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zh.data.ImsMessage;
import cn.zh.data.ImsNews;
import cn.zh.data.ImsNewsMark;

@RunWith(RobolectricTestRunner.class)
public class DBMgrTest
{
	@Before
	public void setUp()
	{
		DBMgr.Init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a history entry dated 1400000000 plus its id, so entry 3 is dated 1400000003. The
	 * picture is never set, and the test expects it back as an empty string.
	 */
	private static ImsNews News(long id, String title)
	{
		ImsNews n = new ImsNews();
		n.m_ulNewsID = id;
		n.m_szTitle = title;
		n.m_szType = "中央";
		n.m_ulDate = 1400000000L + id;
		return n;
	}

	@Test
	public void lastLoginIsEmptyFirstThenTheLatestOnly()
	{
		assertEquals("", DBMgr.GetLastLoginUsername());
		assertEquals("", DBMgr.GetLastLoginUserpwd());
		// Before any login both getters give empty strings. After two logins in a row, only the
		// later name and password pair is kept.
		DBMgr.UpdateLastLoginUser("alice", "pw1");
		DBMgr.UpdateLastLoginUser("bob", "pw2");
		assertEquals("bob", DBMgr.GetLastLoginUsername());
		assertEquals("pw2", DBMgr.GetLastLoginUserpwd());
	}

	@Test
	public void historyKeepsOneRowPerNewsNewestViewFirstPerUserAndPages()
	{
		for (long id = 1; id <= 10; id++) {
			DBMgr.InsertImsNews(7, News(id, "t" + id));
		}
		DBMgr.InsertImsNews(8, News(99, "other user"));
		ImsNews again = News(3, "t3 seen again");
		DBMgr.InsertImsNews(7, again);                 // a second view moves it to the top, no duplicate

		// Ten distinct ids for user 7, with id 3 inserted twice, give ten rows. Offset 0 with
		// count 9 returns nine of them, and offset 9 returns the one left over.
		List<ImsNewsMark> page1 = DBMgr.GetNewsHistoryList(7, 0, 9);
		List<ImsNewsMark> page2 = DBMgr.GetNewsHistoryList(7, 9, 9);
		assertEquals(9, page1.size());
		assertEquals(1, page2.size());
		assertEquals(3, page1.get(0).m_imsNews.m_ulNewsID);
		assertEquals("t3 seen again", page1.get(0).m_imsNews.m_szTitle);
		assertEquals("中央", page1.get(0).m_imsNews.m_szType);
		assertEquals("", page1.get(0).m_imsNews.m_szPic);
		assertEquals(1400000003L, page1.get(0).m_imsNews.m_ulDate);
		assertFalse(page1.get(0).m_bSelected);

		DBMgr.DelImsNews(7, 3);
		// Deleting one of the ten leaves nine, so a count of 20 returns them all. Clearing user 7
		// leaves user 8's row in place.
		assertEquals(9, DBMgr.GetNewsHistoryList(7, 0, 20).size());
		DBMgr.ClearImsNews(7);
		assertTrue(DBMgr.GetNewsHistoryList(7, 0, 9).isEmpty());
		assertEquals(1, DBMgr.GetNewsHistoryList(8, 0, 9).size());
	}

	@Test
	public void chatHistoryIsKeptPerFriendAndClearedPerFriendOrAll()
	{
		for (int i = 0; i < 5; i++) {
			ImsMessage m = new ImsMessage();
			m.m_ulFromUserID = i % 2 == 0 ? 7 : 20;    // sent and received both belong to friend 20
			m.m_ulToUserID = i % 2 == 0 ? 20 : 7;
			m.m_szMessage = "m" + i;
			DBMgr.InsertImsMsg(7, m);
		}
		ImsMessage other = new ImsMessage();
		other.m_ulFromUserID = 30;
		other.m_ulToUserID = 7;
		DBMgr.InsertImsMsg(7, other);

		// Five messages with friend 20, m0 to m4. Offset 0 with count 2 takes the newest two, m3
		// and m4, returned oldest first. Offset 2 returns the other three.
		List<ImsMessage> last2 = DBMgr.GetImsMsgList(7, 20, 0, 2);
		assertEquals("m3", last2.get(0).m_szMessage);   // newest page, in time order
		assertEquals("m4", last2.get(1).m_szMessage);
		assertEquals(3, DBMgr.GetImsMsgList(7, 20, 2, 10).size());

		DBMgr.ClearImsMsg(7, 20);
		assertTrue(DBMgr.GetImsMsgList(7, 20, 0, 10).isEmpty());
		assertEquals(1, DBMgr.GetImsMsgList(7, 30, 0, 10).size());
		DBMgr.ClearAllImsMsg(7);
		assertTrue(DBMgr.GetImsMsgList(7, 30, 0, 10).isEmpty());
	}
}
