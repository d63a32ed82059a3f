package cn.zh.view.imagebrowser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.zh.R;
import cn.zh.view.AsyncImageLoader;

import android.graphics.Bitmap;

/**
 * Shows the images of a news page full screen, one per page, starting at the tapped one. Extras:
 * image_urls (the page's image URLs joined by ",", as imageload.js passes them) and position.
 * A tap on an image closes the screen.
 */
public class ShowWebImageActivity extends Activity {
	private String[] m_arrayUrls;
	private ViewPager m_viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_image);
		String szUrls = getIntent().getStringExtra("image_urls");
		m_arrayUrls = szUrls == null || szUrls.equals("") ? new String[0] : szUrls.split(",");
		final AsyncImageLoader imageLoader = new AsyncImageLoader(this);
		m_viewPager = (ViewPager) findViewById(R.id.web_image_viewpager);
		m_viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return m_arrayUrls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ShowWebImageActivity.this);
				String szUrl = m_arrayUrls[position];
				image.setTag(szUrl);
				image.setImageResource(R.drawable.image_load);
				Bitmap bitmap = imageLoader.loadImage(image, szUrl);
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		m_viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}
}
