/*
 * Tests EverydayListenFragment's playlist and player controls under Robolectric. The test builds
 * NatureService by hand, registers its binder for bindService, and gives ShadowMediaPlayer a
 * 65-second duration for every URL in the server's everydaylisten table. It then hosts the
 * fragment in a FragmentActivity. It plays a row, moves to the next one, pauses, runs past the end
 * of the list and pulls the list down to reload. Along the way it checks the binder's playing
 * state, the start/stop background, the rotating disc and the highlighted row.
 */
package cn.zh.everydaylisten;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.zh.R;
import cn.zh.TestServer;
import cn.zh.view.ReFlashListView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EverydayListenFragmentTest {
	/**
	 * One test server serves the whole class; it is started before the first test and stopped
	 * after the last.
	 */
	@BeforeClass
	public static void up() {
		TestServer.start();
	}

	@org.junit.After
	public void closeScreens() {
		cn.zh.news.NewsTestSupport.close();
	}

	@AfterClass
	public static void down() {
		TestServer.stop();
	}

	/**
	 * Returns the resource id the view's background was created from, so it can be compared with
	 * R.drawable or R.color ids.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void listPlayNextAndPause() throws Exception {
		// the host's part: the bound service and the media it can play
		Application app = RuntimeEnvironment.getApplication();
		NatureService service = Robolectric.buildService(NatureService.class).create().get();
		NatureService.NatureBinder binder = (NatureService.NatureBinder) service.onBind(new Intent());
		// Maps NatureService's component to this binder, so a bindService call for it connects to
		// the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NatureService.class), binder);
		for (Map<String, String> e : TestServer.server().db.table("everydaylisten")) {
			// MediaInfo(65000, 0) gives a 65000 ms duration and no preparation delay, which is why
			// tvDuration is later expected to read 01:05.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.get("url")), new ShadowMediaPlayer.MediaInfo(65000, 0));
		}

		FragmentActivity host = cn.zh.news.NewsTestSupport.start(FragmentActivity.class, null);
		EverydayListenFragment f = new EverydayListenFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		assertTrue(idleUntil(() -> f.getView() != null));
		// The fragment is marked visible to the user before the list is expected to show its five
		// rows.
		f.setUserVisibleHint(true);
		ReFlashListView list = (ReFlashListView) f.getView().findViewById(R.id.listen);
		assertTrue(idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 5));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("一听：县域经济新政要点", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("政务广播", ((TextView) row.findViewById(R.id.artist)).getText().toString());

		ImageView startStop = (ImageView) f.getView().findViewById(R.id.btnStartStop);
		CircleImageView disc = (CircleImageView) f.getView().findViewById(R.id.civ_test);
		// Position 1 is played; the binder's state and the button background are checked at once,
		// while the duration text is waited for.
		list.performItemClick(null, 1, 0);
		assertTrue(binder.isPlaying());
		assertEquals(R.drawable.pause, background(startStop));
		assertTrue(disc.isRotating());
		assertTrue(idleUntil(() -> ((TextView) f.getView().findViewById(R.id.tvDuration)).getText().toString().equals("01:05")));

		f.getView().findViewById(R.id.btnNext).performClick();
		assertTrue(binder.isPlaying());
		// The shadow of the row's background is checked for null first, so a row whose background
		// is not set yet keeps the wait going instead of failing.
		assertTrue(idleUntil(() -> shadowOf(list.getAdapter().getView(2, null, list)
				.findViewById(R.id.layout_background).getBackground()) != null
				&& background(list.getAdapter().getView(2, null, list).findViewById(R.id.layout_background)) == R.color.item_press_background));

		startStop.performClick();
		assertFalse(binder.isPlaying());
		assertEquals(R.drawable.play, background(startStop));
		assertFalse(disc.isRotating());

		// Of two more next clicks, the second must give the end-of-list toast; the looper is idled
		// between them so the first move completes.
		f.getView().findViewById(R.id.btnNext).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		f.getView().findViewById(R.id.btnNext).performClick();
		assertEquals("没有更多的音频,请下拉请加载。", ShadowToast.getTextOfLatestToast());

		// pulling the list down reloads it and stops the playing item
		assertTrue(binder.isPlaying());
		// The pull-down refresh must stop playback and reset the button to play before the list
		// reloads its five rows.
		cn.zh.news.NewsTestSupport.pullDown(list);
		assertFalse(binder.isPlaying());
		assertEquals(R.drawable.play, background(startStop));
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 5));
	}
}
