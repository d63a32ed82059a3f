/*
 * Exercises the home activity's 供应 and 需求 pages against the shared TestServer. page() clicks a
 * strip menu entry, idles the main looper and returns the first fragment of the wanted type that
 * has a view. list() and waitFor() then read that fragment's list_news ListView and poll until its
 * data rows reach an expected count. The supply test stores an industry in SetMgr under
 * "technologysupply" and clears it at the end. The demand test adds nine rows to the server's
 * "technologies" table and removes them in finally.
 */
package cn.zh.technology;

import static cn.zh.subscribe.SubscribeTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.personal.SetMgr;
import cn.zh.server.Db;

/** The 供应 and 需求 pages of the home strip: lists, refresh and paging, the industry filter, opening an item. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TechnologySupplyFragmentTest {
	/**
	 * One server runs for the whole class, so every test here reads and changes the same table
	 * data.
	 */
	@BeforeClass public static void up() { TestServer.start(); }
	@AfterClass public static void down() { TestServer.stop(); }
	@Before @After public void clean() { forgetScreens(); }

	/** The home tab (MainPageActivity) showing one page of its strip (a menu text id); the page's fragment. */
	static <T extends Fragment> T page(int menu, Class<T> type) throws Exception {
		FragmentActivity home = (FragmentActivity) tab(R.id.layout_main_page);
		home.findViewById(menu).performClick();
		// the pager shows the page at its next layout (a frame)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Read by reflection from the support FragmentManager's "mActive" field. That list can
		// hold fragments of other pages as well, so the loop below filters by type.
		List<Fragment> active = ReflectionHelpers.getField(home.getSupportFragmentManager(), "mActive");
		for (Fragment f : active) {
			// Only an instance whose view exists counts as shown.
			if (type.isInstance(f) && f.getView() != null) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static ListView list(Fragment f) {
		return (ListView) f.getView().findViewById(R.id.list_news);
	}

	static void waitFor(ListView l, int rows) throws Exception {
		// Counts data rows only, because the ListView's adapter count includes header and footer
		// views. For example, 6 with one header and one footer gives 4.
		idleUntil(() -> l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == rows);
	}

	@Test
	public void supplyListWithHelpRowFilterAndOpening() throws Exception {
		TechnologySupplyFragment f = page(R.id.text_menu7, TechnologySupplyFragment.class);
		ListView l = list(f);
		waitFor(l, 4);
		View v = f.getView();
		assertEquals(View.GONE, v.findViewById(R.id.progressBarTwo).getVisibility());
		assertEquals("全部", ((EditText) v.findViewById(R.id.edit_region)).getText().toString());
		// Row 1 is the help entry: its image shows and its news layout is hidden, and clicking it
		// opens TechnologyHelpActivity instead of the item viewer.
		assertEquals(View.VISIBLE, row(l, 1).findViewById(R.id.image_technology_help).getVisibility());
		assertEquals(View.GONE, row(l, 1).findViewById(R.id.layout_news).getVisibility());
		List<String> titles = texts(l, R.id.text_name);
		assertEquals("高效茶叶加工设备", titles.get(1));
		assertEquals("物联网茶园监测系统", titles.get(2));
		View graphene = row(l, 4);
		assertEquals("高导热石墨烯薄膜制备技术。", ((TextView) graphene.findViewById(R.id.text_content)).getText().toString());
		assertTrue(((TextView) graphene.findViewById(R.id.text_release)).getText().toString().endsWith("行业：新材料"));

		// Row 2 is item T1, and the viewer receives its id and the page type "supply" as extras.
		click(l, 2);
		Intent i = started();
		assertEquals(TechnologyViewActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("T1", i.getStringExtra("technologyid"));
		assertEquals("supply", i.getStringExtra("technologytype"));
		click(l, 1);
		assertEquals(TechnologyHelpActivity.class.getName(),
				started().getComponent().getClassName());

		// The industry dialog is searched by label for "新材料", so the test does not depend on where
		// that entry sits in the list.
		v.findViewById(R.id.text_select).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView industries = (ListView) d.findViewById(R.id.listView);
		click(industries, texts(industries, R.id.text_industry).indexOf("新材料"));
		// Picking an entry closes the dialog, reloads the list with only the matching items (two
		// rows), shows the choice in edit_region and saves it in SetMgr.
		assertFalse(d.isShowing());
		waitFor(l, 2);
		assertEquals("石墨烯导热膜", texts(l, R.id.text_name).get(1));
		assertEquals("新材料", ((EditText) v.findViewById(R.id.edit_region)).getText().toString());
		assertEquals("新材料", SetMgr.GetString("technologysupply", ""));
		// Puts the saved filter back to the empty value.
		SetMgr.PutString("technologysupply", "");
	}

	@Test
	public void demandListPagesByEightAndRefreshes() throws Exception {
		// Nine unrecommended demand rows with createtime 1790000000+n, so XP9 is the newest.
		// Together with the rows already there, the list holds 11: a first page of 8, then 3 more.
		for (int n = 1; n <= 9; n++) {
			TestServer.server().db.table("technologies").add(Db.row("technologyid", "XP" + n, "type", "xq", "userid", "1",
					"title", "需求" + n, "brief", "b", "industry", "化工", "pic", "", "createtime", String.valueOf(1790000000 + n),
					"viewcount", "0", "recommend", "0"));
		}
		try {
			TechnologyRequrieFragment f = page(R.id.text_menu8, TechnologyRequrieFragment.class);
			ListView l = list(f);
			waitFor(l, 8);
			// recommended first, then newest first
			assertEquals("求购竹材深加工技术", texts(l, R.id.text_name).get(0));
			assertEquals("需求9", texts(l, R.id.text_name).get(1));
			// Each load is followed by a 600 ms idle so that work posted to the main looper within
			// that time runs before polling.
			f.onLoadMore();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			waitFor(l, 11);
			f.onLoadMore();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			settle();
			// A third load finds nothing more, so the count stays at 11.
			assertEquals(11, texts(l, R.id.text_name).size());
			// A refresh starts again from the first page, which brings the list back to 8 rows.
			f.onReflash();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			waitFor(l, 8);

			click(l, 1);
			Intent i = started();
			// After the refresh, row 1 is the recommended X1, and the demand page passes the type
			// "require".
			assertEquals("X1", i.getStringExtra("technologyid"));
			assertEquals("require", i.getStringExtra("technologytype"));
		} finally {
			// Runs even when an assertion fails, so later tests see the table without the XP rows.
			TestServer.server().db.table("technologies").removeIf(r -> r.get("technologyid").startsWith("XP"));
		}
	}

	@Test
	public void theSearchOfTheMorePanelOnTheSupplyAndDemandPagesIsTechnologySearch() throws Exception {
		TechnologySupplyFragment f = page(R.id.text_menu7, TechnologySupplyFragment.class);
		Activity home = f.getActivity();
		// The more panel's search entry takes its type from the page shown: "supply" here and
		// "require" after switching to menu 8.
		home.findViewById(R.id.layout_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_search).performClick();
		Intent i = started();
		assertEquals(TechnologySearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("supply", i.getStringExtra("technologytype"));

		home.findViewById(R.id.text_menu8).performClick();
		// Switching pages by click needs the same 100 ms idle as page() before the new page is
		// shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		home.findViewById(R.id.layout_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_search).performClick();
		assertEquals("require", started().getStringExtra("technologytype"));
	}
}
