package cn.zh.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads list images off the UI thread. loadImage returns a cached bitmap at once, or null and sets
 * the image later, only if the view's tag still equals the url (rows are recycled). A failed load
 * leaves the view as it is, so the placeholder the caller set stays.
 */
public class AsyncImageLoader {
	private static final Map<String, SoftReference<Bitmap>> m_mapCache = new HashMap<String, SoftReference<Bitmap>>();
	private static final ExecutorService m_executor = Executors.newFixedThreadPool(3);
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
	}

	public Bitmap loadImage(final ImageView view, final String url) {
		synchronized (m_mapCache) {
			SoftReference<Bitmap> ref = m_mapCache.get(url);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		m_executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = Download(url);
				if (bitmap == null) {
					return;
				}
				synchronized (m_mapCache) {
					m_mapCache.put(url, new SoftReference<Bitmap>(bitmap));
				}
				m_handler.post(new Runnable() {
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
		return null;
	}

	private static Bitmap Download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			try {
				if (conn.getResponseCode() != 200) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
