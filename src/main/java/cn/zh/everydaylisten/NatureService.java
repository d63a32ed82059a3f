/*
 * Keeps one MediaPlayer for the service's life and loads items by reset, setDataSource and
 * prepareAsync; onPrepared then applies a pending start offset and starts playback only if it is
 * still wanted. Binder calls, the player callbacks and a main-looper Runnable all share
 * m_bPrepared, m_bPlaying, m_nCurrent and m_list. When an item finishes the next one plays, so a
 * list runs to its end unless stopped.
 */
package cn.zh.everydaylisten;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.zh.data.ImsEverydayListen;

import java.util.List;

/**
 * Plays the everyday-listen audio (ImsEverydayListen.m_szUrl) with a MediaPlayer for the bound
 * EverydayListenFragment, and reports the current item, duration and progress by broadcasts whose
 * int extra has the same name as the action.
 */
public class NatureService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	public static final String UPDATE_PROGRESS = "com.example.nature.UPDATE_PROGRESS";
	public static final String UPDATE_DURATION = "com.example.nature.UPDATE_DURATION";
	public static final String UPDATE_CURRENT_MUSIC = "com.example.nature.UPDATE_CURRENT_MUSIC";
	private static final int PROGRESS_MS = 1000;

	private final NatureBinder m_binder = new NatureBinder();
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private MediaPlayer m_player;
	private List<ImsEverydayListen> m_list;
	private int m_nCurrent = -1;
	/**
	 * Millisecond offset to seek to once the player is prepared; changeProgress sets it when no
	 * item is ready yet.
	 */
	private int m_nStartMs = 0;
	private boolean m_bPrepared = false;
	private boolean m_bPlaying = false;

	/**
	 * Reports the position every second and stops rescheduling as soon as playback is paused or a
	 * new item is loading.
	 */
	private final Runnable m_progress = new Runnable() {
		public void run() {
			if (m_bPlaying && m_bPrepared) {
				Send(UPDATE_PROGRESS, m_player.getCurrentPosition());
				m_handler.postDelayed(this, PROGRESS_MS);
			}
		}
	};

	public class NatureBinder extends Binder {
		public void startPlay(int nIndex, int nStartMs, List<ImsEverydayListen> list) {
			Play(nIndex, nStartMs, list);
		}

		/**
		 * Pauses without resetting, so the player stays prepared and a later startPlay of the same
		 * index and list resumes in place.
		 */
		public void stopPlay(List<ImsEverydayListen> list) {
			m_bPlaying = false;
			m_handler.removeCallbacks(m_progress);
			if (m_bPrepared && m_player.isPlaying()) {
				m_player.pause();
			}
		}

		public boolean isPlaying() {
			return m_bPlaying;
		}

		public void toNext(List<ImsEverydayListen> list) {
			if (m_nCurrent + 1 < list.size()) {
				Play(m_nCurrent + 1, 0, list);
			}
		}

		public void toPrevious(List<ImsEverydayListen> list) {
			if (m_nCurrent > 0) {
				Play(m_nCurrent - 1, 0, list);
			}
		}

		public void changeProgress(int nSeconds) {
			if (m_bPrepared) {
				// Seconds become milliseconds, so 90 seeks to 90000.
				m_player.seekTo(nSeconds * 1000);
			} else {
				m_nStartMs = nSeconds * 1000;
			}
		}

		/**
		 * Duration and position are only asked of a prepared player; before that, only the index
		 * is sent.
		 */
		public void notifyActivity() {
			Send(UPDATE_CURRENT_MUSIC, m_nCurrent);
			if (m_bPrepared) {
				Send(UPDATE_DURATION, m_player.getDuration());
				Send(UPDATE_PROGRESS, m_player.getCurrentPosition());
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_player = new MediaPlayer();
		m_player.setOnPreparedListener(this);
		m_player.setOnCompletionListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	@Override
	public void onDestroy() {
		m_handler.removeCallbacks(m_progress);
		m_player.release();
		super.onDestroy();
	}

	/** The same item resumes where it is; another item is loaded and starts at nStartMs. */
	private void Play(int nIndex, int nStartMs, List<ImsEverydayListen> list) {
		if (list == null || nIndex < 0 || nIndex >= list.size()) {
			return;
		}
		// "Same" means the same list object, not an equal list; anything else reloads the item
		// from the start offset.
		boolean bSame = m_bPrepared && nIndex == m_nCurrent && list == m_list;
		m_list = list;
		m_nCurrent = nIndex;
		m_bPlaying = true;
		Send(UPDATE_CURRENT_MUSIC, m_nCurrent);
		if (bSame) {
			m_player.start();
			m_handler.post(m_progress);
			return;
		}
		// Cleared before reset so that the progress Runnable and changeProgress stop touching the
		// player while it prepares.
		m_bPrepared = false;
		m_nStartMs = nStartMs;
		try {
			m_player.reset();
			m_player.setDataSource(list.get(nIndex).m_szUrl);
			m_player.prepareAsync();
		} catch (Exception e) {
			// A failed load leaves the index set and already announced, but nothing plays.
			m_bPlaying = false;
		}
	}

	public void onPrepared(MediaPlayer player) {
		m_bPrepared = true;
		Send(UPDATE_DURATION, player.getDuration());
		if (m_nStartMs > 0) {
			player.seekTo(m_nStartMs);
		}
		// If stopPlay ran during preparation, the item is ready but not started; the Runnable is
		// removed before it is posted so only one chain runs.
		if (m_bPlaying) {
			player.start();
			m_handler.removeCallbacks(m_progress);
			m_handler.post(m_progress);
		}
	}

	public void onCompletion(MediaPlayer player) {
		if (m_list != null && m_nCurrent + 1 < m_list.size()) {
			Play(m_nCurrent + 1, 0, m_list);
		} else {
			m_bPlaying = false;
		}
	}

	private void Send(String szAction, int nValue) {
		Intent intent = new Intent(szAction);
		intent.putExtra(szAction, nValue);
		sendBroadcast(intent);
	}
}
