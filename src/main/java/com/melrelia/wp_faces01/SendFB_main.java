/*
 * Changes only the statistics tag and share page; SendVK_main's onCreate reads both.
 */
package com.melrelia.wp_faces01;

/** Shares the picture through Facebook's web share page, as SendVK_main does for VK. */
public class SendFB_main extends SendVK_main {

	public SendFB_main() {
		progNmst="fb";
		url_share=R.string.url_share_fb;
	}
}
