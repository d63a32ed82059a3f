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

import java.io.File;

/**
 * 用户头像: 内置头像(序号 0..55, 取自 header/header_big)或用户上传的照片(本地缓存)。
 */
public class UserHeaderView extends ImageView {
	public long m_ulHeader = 0;
	public boolean m_bPhoto = false;
	private boolean m_bBig = false;

	public UserHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.userheader);
		m_bBig = a.getBoolean(R.styleable.userheader_big, false);
		a.recycle();
		setScaleType(ScaleType.FIT_CENTER);
		setHeader(0);
	}

	// 内置头像
	public void setHeader(long ulHeader) {
		m_ulHeader = ulHeader;
		m_bPhoto = false;
		setImageResource(m_bBig ? R.drawable.header_big : R.drawable.header);
		setImageLevel((int) ulHeader);
		setContentDescription("header" + ulHeader);
	}

	// 用户照片: 缓存于 PIC_DIR/header/<userid>.jpg, 没有缓存时保留内置头像
	public void setHeader(MyApplication app, ImsUserInfo userInfo, float fScale) {
		File file = new File(CMTool.PIC_DIR + "/header/" + userInfo.m_ulUserID + ".jpg");
		if (!file.exists())
			return;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null)
			return;
		int w = (int) (bitmap.getWidth() * fScale), h = (int) (bitmap.getHeight() * fScale);
		if (w > 0 && h > 0)
			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		m_bPhoto = true;
		setImageBitmap(bitmap);
	}
}
