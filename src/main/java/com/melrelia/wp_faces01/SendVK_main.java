/*
 * Has no screen of its own: it sends one statistics hit, opens the share page in a browser and
 * finishes.
 */
package com.melrelia.wp_faces01;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.melrelia.wp_faces01.utils.NetUtils;

/**
 * Shares the picture under the extra "URL" through VK's web share page: sends the statistics hit
 * for the image id "mimg", opens the share page in a browser and finishes. SendFB_main does the
 * same for Facebook.
 */
public class SendVK_main extends Activity {

	/**
	 * Subclasses overwrite both in their constructor, which runs before onCreate reads them.
	 */
	protected String progNmst="vk";
	protected int url_share=R.string.url_share_vk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res=getResources();
		String uImg=getIntent().getStringExtra("URL");
		int curMimg=getIntent().getIntExtra("mimg", 0);

		int curKver=0;
		try {
			curKver=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String url_stat=res.getString(R.string.url_base)+res.getString(R.string.url_stat);
		// Blocks until the site answers or times out; the result is ignored, so the page opens
		// either way.
		new NetUtils(this).isSiteConnect(String.format(url_stat, curKver, curMimg, progNmst));

		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(res.getString(url_share)+Uri.encode(uImg))));
		finish();
	}
}
