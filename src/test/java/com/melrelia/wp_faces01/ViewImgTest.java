package com.melrelia.wp_faces01;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import adnetwork.AdBanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImgTest {

	@Rule public TemporaryFolder tmp=new TemporaryFolder();
	/**
	 * Raw query of each statistics request, in arrival order; it is added before the answer is
	 * sent, so a hit is listed by the time the request that sent it returns.
	 */
	private final List<String> hits=new ArrayList<>();
	private HttpServer site;

	@Before
	public void setUp() throws Exception {
		// The tests expect the statistics hits at localhost:8080/stat; if the port is taken,
		// create throws and every test fails here.
		site=HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		site.createContext("/stat", ex -> {
			hits.add(ex.getRequestURI().getRawQuery());
			// A length of -1 sends no body; only the 200 matters to isSiteConnect.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		site.start();
		// Lets TempFile write the shared JPEG; the no-storage test overrides this after setUp.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		site.stop(0);
	}

	/** ViewImg on a red, a green and a blue picture with the ids 11, 12, 13. */
	private ViewImg open(int cPos) throws Exception {
		String[] fImg={"a", "a", "b"}, iImg={"r.png", "g.png", "b.png"};
		int[] colors={Color.RED, Color.GREEN, Color.BLUE};
		for (int i=0; i<3; i++) {
			File f=new File(tmp.getRoot(), fImg[i]+"/"+iImg[i]);
			f.getParentFile().mkdirs();
			Bitmap bm=Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bm.eraseColor(colors[i]);
			try (OutputStream out=new FileOutputStream(f)) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return ViewImgStart.launch("file://"+tmp.getRoot()+"/", new int[] {11, 12, 13}, fImg, iImg, cPos);
	}

	private static int shownColor(ViewImg act) {
		ImageView page=ViewImgStart.currentPage(act.findViewById(R.id.ImagePager));
		// Each picture is one solid colour, so pixel (0,0) tells which one is on screen.
		return ((BitmapDrawable)page.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void opensOnTappedPictureWithTheOrientationsLayout() throws Exception {
		ViewImg act=open(1);
		assertEquals(Color.GREEN, shownColor(act));
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout)act.findViewById(R.id.llbuttons)).getOrientation());

		// A fresh open is needed so the activity inflates again under the +land qualifier, which
		// gives a vertical bar.
		RuntimeEnvironment.setQualifiers("+land");
		act=open(2);
		assertEquals(Color.BLUE, shownColor(act));
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout)act.findViewById(R.id.llbuttons)).getOrientation());
	}

	@Test
	public void swipeShowsNextAndPreviousPicture() throws Exception {
		ViewImg act=open(1);
		// From page 1, next shows page 2 (blue); two prevs then go back to page 0 (red).
		ViewImgStart.tap(act, "next");
		assertEquals(Color.BLUE, shownColor(act));
		ViewImgStart.tap(act, "prev");
		ViewImgStart.tap(act, "prev");
		assertEquals(Color.RED, shownColor(act));
	}

	@Test
	public void tapOnPictureShowsThenHidesBar() throws Exception {
		ViewImg act=open(0);
		View bar=act.findViewById(R.id.llbuttons);
		ViewImgStart.tap(act, "imageLoaded");
		// Each tap on the picture toggles the bar: visible after the first tap, GONE after the
		// second.
		assertEquals(View.VISIBLE, bar.getVisibility());
		ViewImgStart.tap(act, "imageLoaded");
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void bannerStripHoldsAdBanner() throws Exception {
		ViewGroup strip=open(0).findViewById(R.id.llbanner);
		assertTrue(strip.getChildAt(0) instanceof AdBanner);
	}

	@Test
	public void shareToNamedAppSendsJpegToIt() throws Exception {
		ViewImgStart.installSendApp("com.whatsapp");
		ViewImg act=open(1);
		ViewImgStart.tap(act, "ButWhap");
		Intent sent=shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		Uri stream=sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", stream.getScheme());
		assertTrue(new File(stream.getPath()).length()>0);
		// mimg 12 is the id of the picture at position 1, and wa is this button's tag.
		assertEquals(List.of("kver=13&mimg=12&prog=wa"), hits);

		ViewImgStart.tap(act, "ButGmail");
		// With no mail app registered, nothing starts and a toast names the app, yet the hit is
		// still sent.
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals("No app to send with Google Mail", ShadowToast.getTextOfLatestToast());
		assertEquals("kver=13&mimg=12&prog=gm", hits.get(1));
	}

	@Test
	public void shareWithoutStorageShowsNoSdToast() throws Exception {
		ViewImgStart.installSendApp("com.whatsapp");
		// Storage is unmounted after setUp mounted it, so the JPEG cannot be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ViewImg act=open(0);
		ViewImgStart.tap(act, "ButWhap");
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(act.getString(R.string.mess_send_nosd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendGoesToAnyAppOrToasts() throws Exception {
		ViewImg act=open(2);
		ViewImgStart.tap(act, "ButSend");
		assertNull(shadowOf(act).getNextStartedActivity());
		// With no app at all, the toast ends after "with ", because the app name is empty.
		assertEquals("No app to send with ", ShadowToast.getTextOfLatestToast());

		ViewImgStart.installSendApp("com.example.viewer");
		ViewImgStart.tap(act, "ButSend");
		Intent sent=shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// No component is set: the Intent is left for the system to route to any app that takes
		// it.
		assertNull(sent.getComponent());
		// Both taps send a hit, including the one that only shows a toast.
		assertEquals(List.of("kver=13&mimg=13&prog=sm", "kver=13&mimg=13&prog=sm"), hits);
	}

	@Test
	public void wallpaperOnlyAfterYes() throws Exception {
		ViewImg act=open(1);
		ViewImgStart.tap(act, "ButSetWP");
		assertEquals(act.getString(R.string.dialog_wallpap_mess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ViewImgStart.tap(act, "no");
		assertNull(DeviceWallpaper.wallpaper);
		// "No" gives no wallpaper and no toast, and, as the hit list below shows, no hit.
		assertEquals(0, ShadowToast.shownToastCount());

		ViewImgStart.tap(act, "ButSetWP");
		ViewImgStart.tap(act, "yes");
		Bitmap wp=DeviceWallpaper.wallpaper;
		// The wallpaper is twice the screen width and as tall as the screen; the centre and corner
		// pixels show the green picture in its middle on black.
		assertEquals(2*act.getResources().getDisplayMetrics().widthPixels, wp.getWidth());
		assertEquals(act.getResources().getDisplayMetrics().heightPixels, wp.getHeight());
		assertEquals(Color.GREEN, wp.getPixel(wp.getWidth()/2, wp.getHeight()/2));
		assertEquals(Color.BLACK, wp.getPixel(0, 0));
		assertEquals(act.getString(R.string.mess_wallpap), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("kver=13&mimg=12&prog=wp"), hits);
	}

	/** The button starts own, which reports tag and opens page+URL in a browser, then finishes. */
	private void shareOnWeb(String button, Class<? extends Activity> own, String page, String tag) throws Exception {
		ViewImg act=open(1);
		ViewImgStart.tap(act, button);
		Intent started=shadowOf(act).getNextStartedActivity();
		assertEquals(own.getName(), started.getComponent().getClassName());
		String url="file://"+tmp.getRoot()+"/a/g.png";
		// The URL extra is the full address of the picture at position 1.
		assertEquals(url, started.getStringExtra("URL"));
		Activity shared=Robolectric.buildActivity(own, started).setup().get();
		Intent view=shadowOf(shared).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The picture URL is encoded as a whole into the page's query.
		assertEquals(page+Uri.encode(url), view.getDataString());
		assertTrue(shared.isFinishing());
		assertEquals(List.of("kver=13&mimg=12&prog="+tag), hits);
	}

	@Test
	public void vkSharesThroughItsWebPage() throws Exception {
		shareOnWeb("ButSendVK", SendVK_main.class, "https://vk.com/share.php?url=", "vk");
	}

	@Test
	public void facebookSharesThroughItsWebPage() throws Exception {
		shareOnWeb("ButSendFB", SendFB_main.class, "https://www.facebook.com/sharer/sharer.php?u=", "fb");
	}
}
