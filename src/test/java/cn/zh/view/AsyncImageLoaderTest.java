/*
 * Tests AsyncImageLoader against a local HttpServer that answers each request after 100 ms, with a
 * 4×4 PNG for the path "/pic.png" and 404 for anything else. Each ImageView is tagged with its URL
 * and starts with image_load. loadImage returns null for every URL on the first call. Afterwards
 * the good view holds a BitmapDrawable, while the 404 view and the view retagged before its
 * download finished keep the placeholder.
 */
package cn.zh.view;

import static cn.zh.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.zh.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {
	static ImageView row(String url) {
		ImageView v = new ImageView(RuntimeEnvironment.getApplication());
		v.setTag(url);
		// The placeholder is checked by resource id at the end, so a view that got no picture can
		// be told apart.
		v.setImageResource(R.drawable.image_load);
		return v;
	}

	@Test
	public void aLoadedImageGoesToItsRowAFailedOneKeepsThePlaceholder() throws Exception {
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, which is read back when building the base URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			try {
				// The delay keeps every response pending until after the loadImage calls and the
				// retagging have run.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			// The query is not part of the path, so "pic.png?row=2" also gets the picture. That
			// view keeps the placeholder only because its tag changed.
			boolean ok = ex.getRequestURI().getPath().equals("/pic.png");
			// A length of -1 sends the 404 without a body.
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? png.size() : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (ok) {
					out.write(png.toByteArray());
				}
			}
		});
		http.start();
		try {
			String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			AsyncImageLoader loader = new AsyncImageLoader(RuntimeEnvironment.getApplication());
			ImageView good = row(base + "pic.png"), missing = row(base + "none.png"), recycled = row(base + "pic.png?row=2");
			assertNull(loader.loadImage(good, base + "pic.png"));
			assertNull(loader.loadImage(missing, base + "none.png"));
			assertNull(loader.loadImage(recycled, base + "pic.png?row=2"));
			recycled.setTag("another row");
			assertTrue(idleUntil(() -> good.getDrawable() instanceof BitmapDrawable));
			// The sleep gives the other two slower responses time to finish, and the idle then
			// runs any results posted to the main looper before the placeholders are checked.
			Thread.sleep(300);
			idleUntil(() -> true);
			assertEquals(R.drawable.image_load, shadowOf(missing.getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.image_load, shadowOf(recycled.getDrawable()).getCreatedFromResId());
		} finally {
			http.stop(0);
		}
	}
}
