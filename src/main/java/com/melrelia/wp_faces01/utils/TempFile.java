package com.melrelia.wp_faces01.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.melrelia.wp_faces01.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A temporary JPEG on external storage, for handing a picture to another app. */
public class TempFile {

	/** The saved file's file:// URI; null when external storage is not mounted or the write failed. */
	public Uri tf_uri;
	private Resources mResources;

	public TempFile(Resources resources) {
		mResources=resources;
	}

	public void saveBitmap(Context context, Bitmap bitmap) {
		// Cleared first, so a failed call never leaves the previous file's URI behind.
		tf_uri=null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return;
		// The name comes from a fixed resource, so each call overwrites the last file.
		File file=new File(context.getExternalFilesDir(null), mResources.getString(R.string.tf_name));
		try (OutputStream out=new FileOutputStream(file)) {
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				tf_uri=Uri.fromFile(file);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
