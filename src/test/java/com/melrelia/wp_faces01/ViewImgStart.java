/*
 * Drives ViewImg under Robolectric from system properties, the way a person would. It parses the
 * picture list, registers share apps and the storage state, and launches the activity with the
 * extras another screen would send. It then performs each tap, prints the visible state after it
 * and ends with a PNG of the whole window. Waiting works by idling the paused main looper in small
 * steps while sleeping in real time, so the image loader's threads can finish; ViewImgTest reuses
 * launch, tap and currentPage.
 */
package com.melrelia.wp_faces01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of ViewImg: does the host's part, as Android does when another screen opens a picture,
 * then performs the user's taps and prints what a person sees. Input, as system properties:
 * dbase (site URL prefix), pics (id:folder/file,...), cPos, orient (port or land), apps (packages
 * installed that take image/jpeg), sd=removed (no external storage), taps (a button's id name,
 * imageLoaded, next, prev, yes, no; comma-separated), shot (the screenshot PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewImgStart {

	/**
	 * Upper bound for waitFor; when it runs out, waitFor just returns, so a stuck step shows up in
	 * the printed state instead of failing here.
	 */
	private static final long WAIT_MS=15000;
	/**
	 * How many toasts report has already printed, so each toast is printed once.
	 */
	private static int toastsSeen;

	@Test
	public void start() throws Exception {
		if ("land".equals(System.getProperty("orient"))) RuntimeEnvironment.setQualifiers("+land");
		String[] pics=System.getProperty("pics", "").split(",");
		int[] mImg=new int[pics.length];
		String[] fImg=new String[pics.length];
		String[] iImg=new String[pics.length];
		for (int i=0; i<pics.length; i++) {
			// For "11:a/r.png" this gives 11, "a" and "r.png"; the limit of 3 keeps further
			// slashes in the file name, so "11:a/b/c.png" gives "b/c.png". An empty pics value
			// makes parseInt throw.
			String[] p=pics[i].split("[:/]", 3);
			mImg[i]=Integer.parseInt(p[0]);
			fImg[i]=p[1];
			iImg[i]=p[2];
		}
		for (String app : System.getProperty("apps", "").split(",")) {
			if (!app.isEmpty()) installSendApp(app);
		}
		if (!"removed".equals(System.getProperty("sd"))) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ViewImg act=launch(System.getProperty("dbase", "http://localhost:8080/"), mImg, fImg, iImg,
				Integer.parseInt(System.getProperty("cPos", "0")));
		report(act, "start");
		for (String t : System.getProperty("taps", "").split(",")) {
			if (t.isEmpty()) continue;
			tap(act, t);
			report(act, t);
		}
		String shot=System.getProperty("shot", "target/viewimg.png");
		View root=act.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and a zero size would make createBitmap
		// throw; native graphics mode is what lets draw produce real pixels.
		Bitmap bm=Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (OutputStream out=new FileOutputStream(shot)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: "+shot+" ("+bm.getWidth()+"x"+bm.getHeight()+")");
	}

	/** Starts ViewImg from another screen's Intent and waits until its pages show their pictures. */
	static ViewImg launch(String dbase, int[] mImg, String[] fImg, String[] iImg, int cPos) {
		Intent intent=new Intent(RuntimeEnvironment.getApplication(), ViewImg.class);
		intent.putExtra("dbase", dbase);
		intent.putExtra("mImg", mImg);
		intent.putExtra("iImg", iImg);
		intent.putExtra("fImg", fImg);
		intent.putExtra("cPos", cPos);
		// setup() takes the activity through create, start and resume and makes it visible; the
		// pictures then load on the loader's threads, hence the wait.
		ViewImg act=Robolectric.buildActivity(ViewImg.class, intent).setup().get();
		waitFor(() -> pageShown(act));
		return act;
	}

	/** An app on the device that takes image/jpeg through ACTION_SEND. */
	static void installSendApp(String pkg) throws Exception {
		ComponentName cn=new ComponentName(pkg, pkg+".Share");
		IntentFilter filter=new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/jpeg");
		// The activity must be registered before a filter can be attached to it; together they let
		// queries for ACTION_SEND of image/jpeg find this package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	/** Performs one tap and lets the main looper and the loader's threads run until its work is done. */
	static void tap(ViewImg act, String name) {
		ViewPager pager=act.findViewById(R.id.ImagePager);
		int toasts=ShadowToast.shownToastCount();
		switch (name) {
			case "next": case "prev":
				swipe(pager, name.equals("next"));
				break;
			case "yes": case "no":
				ShadowAlertDialog.getLatestAlertDialog().getButton(name.equals("yes") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
				break;
			case "imageLoaded":
				currentPage(pager).performClick();
				break;
			default:
				// Any other name is an R.id name, looked up at run time; a name that is not an id
				// gives 0 and finds no view.
				act.findViewById(act.getResources().getIdentifier(name, "id", act.getPackageName())).performClick();
		}
		// Share taps and "yes" end in a toast or a started activity; either one counts as done.
		if (name.matches("ButWhap|ButGmail|ButSend|yes")) {
			waitFor(() -> ShadowToast.shownToastCount()>toasts || shadowOf(act).peekNextStartedActivity()!=null);
		}
		// Every tap ends by waiting for the picture of the current page, which a swipe to a new
		// page may still be loading.
		waitFor(() -> pageShown(act));
	}

	/** Runs the main looper, with short sleeps for the loader's threads, until done or the wait ends. */
	static void waitFor(BooleanSupplier done) {
		long end=System.currentTimeMillis()+WAIT_MS;
		do {
			// Advances the main looper's clock by 50 ms and runs whatever falls due, then sleeps
			// in real time so background threads can deliver their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) return;
			try { Thread.sleep(50); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis()<end);
	}

	static ImageView currentPage(ViewPager pager) {
		for (int i=0; i<pager.getChildCount(); i++) {
			View page=pager.getChildAt(i);
			// Pages sit side by side at multiples of the pager's width, so with width 480 and
			// current item 2 the page on screen starts at 960; null when that page does not exist
			// yet.
			if (page.getLeft()==pager.getCurrentItem()*pager.getWidth()) return (ImageView)page;
		}
		return null;
	}

	static boolean pageShown(ViewImg act) {
		ImageView page=currentPage(act.findViewById(R.id.ImagePager));
		return page!=null && page.getDrawable()!=null;
	}

	/** A finger dragged across most of the pager's width, to the left for the next page. */
	private static void swipe(ViewPager pager, boolean next) {
		// For a 480-pixel pager, next drags from x 432 to x 48 at mid-height, and prev drags the
		// other way.
		float y=pager.getHeight()/2f, from=pager.getWidth()*(next ? 0.9f : 0.1f), to=pager.getWidth()*(next ? 0.1f : 0.9f);
		long t=SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i=1; i<=10; i++) {
			// Ten moves 20 ms apart, each a tenth of the way, so the pager sees a steady drag
			// rather than a jump.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t+i*20, MotionEvent.ACTION_MOVE, from+(to-from)*i/10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t+220, MotionEvent.ACTION_UP, to, y, 0));
		// Lets the settle animation reach the new page on the virtual clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Prints what a person sees after a step; an own activity that was started runs as Android would. */
	private static void report(Activity act, String step) throws Exception {
		System.out.println("== "+step);
		// Own activities other than ViewImg have no pager, so only toasts, dialogs, wallpaper and
		// started activities are printed for them.
		if (act instanceof ViewImg) {
			ViewPager pager=act.findViewById(R.id.ImagePager);
			System.out.println("page: "+pager.getCurrentItem()+", picture shown: "+pageShown((ViewImg)act)
					+", button bar: "+(act.findViewById(R.id.llbuttons).getVisibility()==View.VISIBLE ? "shown" : "hidden"));
		}
		if (ShadowToast.shownToastCount()>toastsSeen) System.out.println("toast: "+ShadowToast.getTextOfLatestToast());
		toastsSeen=ShadowToast.shownToastCount();
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		if (dialog!=null && dialog.isShowing()) System.out.println("dialog: "+shadowOf(dialog).getMessage());
		Bitmap wp=DeviceWallpaper.wallpaper;
		// Taken and cleared, so each wallpaper that is set is printed after exactly one step.
		DeviceWallpaper.wallpaper=null;
		if (wp!=null) System.out.println("wallpaper: "+wp.getWidth()+"x"+wp.getHeight()+" (screen "
				+act.getResources().getDisplayMetrics().widthPixels+"x"+act.getResources().getDisplayMetrics().heightPixels+")");
		Intent started;
		while ((started=shadowOf(act).getNextStartedActivity())!=null) {
			System.out.println("started: "+started+(started.getData()!=null ? " data "+started.getData() : ""));
			Bundle extras=started.getExtras();
			if (extras!=null) for (String k : extras.keySet()) System.out.println("  extra "+k+" = "+extras.get(k));
			Uri stream=started.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream!=null) System.out.println("  stream file: "+new File(stream.getPath()).length()+" bytes");
			ComponentName cn=started.getComponent();
			if (cn!=null && cn.getPackageName().equals(act.getPackageName())) {
				// Robolectric only records started Intents, so activities of this app are built
				// with the Intent and reported one level deeper; forName needs the component's
				// full class name.
				Activity own=Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), started).setup().get();
				report(own, cn.getShortClassName());
				System.out.println(cn.getShortClassName()+" finished: "+own.isFinishing());
			}
		}
	}
}
