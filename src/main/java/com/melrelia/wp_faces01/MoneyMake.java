/*
 * Puts one ad banner into the llbanner strip of the activity's layout.
 */
package com.melrelia.wp_faces01;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import adnetwork.AdBanner;

/** The ad banner of ViewImg: the ad network's banner in the layout's banner strip. */
public class MoneyMake {

	private Context mContext;
	private Activity mActivity;

	public MoneyMake(Context context, Activity activity) {
		mContext=context;
		mActivity=activity;
	}

	public void BannerView() {
		// The strip is looked up in the activity's content, so setContentView must have run first;
		// each call adds one more banner.
		LinearLayout strip=mActivity.findViewById(R.id.llbanner);
		strip.addView(new AdBanner(mContext));
	}
}
