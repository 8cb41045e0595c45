/*
 * Supplies ViewImg's ViewPager with one ImageView per picture. getCount takes the page count from
 * iImg. instantiateItem inflates a page, starts the image loader on it and adds it to the pager,
 * and destroyItem removes it again. The page view itself is the key the pager keeps, which is why
 * isViewFromObject can compare by identity.
 */
package com.melrelia.wp_faces01;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pages of ViewImg's pager: a page per picture, each showing url_dmenu+fImg[i]+"/"+iImg[i]
 * through the ImageLoader handed in by ViewImg.
 */
public class AdapterPageview extends PagerAdapter {

	private Activity mActivity;
	private ImageLoader imageLoader;
	private String url_dmenu;
	private String[] iImg;
	private String[] fImg;
	private int startItem;

	public AdapterPageview(Context context, Activity activity, ImageLoader imageLoader, String url_dmenu,
			int[] mImg, String[] iImg, String[] fImg, float[] zImg, int imgMaxPixels) {
		mActivity=activity;
		this.imageLoader=imageLoader;
		this.url_dmenu=url_dmenu;
		this.iImg=iImg;
		this.fImg=fImg;
	}

	//страница, на которой открывается пейджер
	public void setStartItem(int startItem) {
		this.startItem=startItem;
	}

	@Override
	public int getCount() {
		// fImg must be at least as long as iImg, since both are indexed by the same position.
		return iImg.length;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// Inflated with the Activity, so the page's android:onClick reaches ViewImg.onClick.
		ImageView page=(ImageView)mActivity.getLayoutInflater().inflate(R.layout.page_img, (ViewGroup)container, false);
		imageLoader.displayImage(url_dmenu+fImg[position]+"/"+iImg[position], page);
		((ViewPager)container).addView(page);
		return page;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}
}
