/*
 * Shows a user's avatar, either a built-in picture chosen by drawable level or the user's uploaded
 * photo. setHeader(long) shows the built-in picture, and the other setHeader loads the photo from
 * the local cache file or downloads it with Volley, saves it and then shows it. m_ulPhotoUserID
 * records which user's photo the view is waiting for, so a late download for a recycled list row
 * is not shown over another user.
 */
package cn.zh.contact;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.zh.R;
import cn.zh.app.CMTool;
import cn.zh.app.MyApplication;
import cn.zh.data.ImsUserInfo;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 用户头像: 内置头像(序号 0..55, 取自 header/header_big)或用户上传的照片(从服务器取来, 本地缓存)。
 */
public class UserHeaderView extends ImageView {
	/**
	 * Built-in avatar number last set; setHeader(MyApplication, ImsUserInfo, float) leaves it
	 * unchanged.
	 */
	public long m_ulHeader = 0;
	/**
	 * True once a photo bitmap is on screen; reset by setHeader(long).
	 */
	public boolean m_bPhoto = false;
	/**
	 * Read from the "big" attribute of the userheader styleable; it picks header_big or header.
	 */
	private boolean m_bBig = false;
	/**
	 * User whose photo is being loaded or shown; 0 means none.
	 */
	private long m_ulPhotoUserID = 0;

	public UserHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.userheader);
		m_bBig = a.getBoolean(R.styleable.userheader_big, false);
		a.recycle();
		setScaleType(ScaleType.FIT_CENTER);
		// The view starts with built-in avatar 0.
		setHeader(0);
	}

	// 内置头像
	public void setHeader(long ulHeader) {
		m_ulHeader = ulHeader;
		m_bPhoto = false;
		// Clearing this makes any download still in flight skip display.
		m_ulPhotoUserID = 0;
		setImageResource(m_bBig ? R.drawable.header_big : R.drawable.header);
		// The level selects which built-in picture the drawable shows.
		setImageLevel((int) ulHeader);
		setContentDescription("header" + ulHeader);
	}

	// 用户照片: 缓存于 PIC_DIR/header/<userid>.jpg; 没有缓存时经 app 向服务器取 (user/photo), 取到前保留内置头像
	public void setHeader(MyApplication app, ImsUserInfo userInfo, final float fScale) {
		// The cache file name holds only the user ID, so a newly uploaded photo is not fetched
		// again while this file exists.
		final File file = new File(CMTool.PIC_DIR + "/header/" + userInfo.m_ulUserID + ".jpg");
		final long ulUserID = userInfo.m_ulUserID;
		// Set before loading so a later call for another user, or a switch to a built-in avatar,
		// makes this response skip display.
		m_ulPhotoUserID = ulUserID;
		if (file.exists()) {
			showPhoto(BitmapFactory.decodeFile(file.getAbsolutePath()), fScale);
			return;
		}
		String szUrl = MyApplication.GetSetting(app, "http_base") + "user/photo?userid=" + ulUserID;
		// Max width and height 0 ask Volley not to downscale the downloaded image.
		app.getmRequestQueue().add(new ImageRequest(szUrl, new Response.Listener<Bitmap>() {
			public void onResponse(Bitmap bitmap) {
				try {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						// Saved as JPEG at quality 90; a write failure is only logged, and the
						// photo is still shown.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// a recycled row may show another user by now
				if (m_ulPhotoUserID == ulUserID)
					showPhoto(bitmap, fScale);
			}
		}, 0, 0, ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, null));
	}

	private void showPhoto(Bitmap bitmap, float fScale) {
		// decodeFile gives null for an unreadable file, which leaves the current picture in place.
		if (bitmap == null)
			return;
		// E.g. a 100x80 bitmap at scale 0.8 becomes 80x64; when a side would round down to 0 the
		// bitmap is shown unscaled.
		int w = (int) (bitmap.getWidth() * fScale), h = (int) (bitmap.getHeight() * fScale);
		if (w > 0 && h > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		m_bPhoto = true;
		setImageBitmap(bitmap);
	}
}
