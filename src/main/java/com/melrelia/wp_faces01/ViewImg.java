/*
 * Shows a swipeable pager of images whose names, folders and ids arrive in the launching intent,
 * and slides an animated button bar in or out when the pager is tapped. Each button acts on the
 * pager's current position. The image URL is built as url_dmenu + fImg[pos] + "/" + iImg[pos], the
 * same index also selects mImg[pos] as the image id. Mail and wallpaper actions send a stats
 * request and then load the image through the shared ImageLoader singleton; VK and FB actions pass
 * the URL on to other activities. Mail sends the image through a SEND intent, and wallpaper asks
 * for confirmation in a dialog first.
 */
package com.melrelia.wp_faces01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.melrelia.wp_faces01.utils.NetUtils;
import com.melrelia.wp_faces01.utils.TempFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Activity whose fields hold the intent data, the stats URL and the current loader settings,
 * shared between onCreate, the button handlers and the asynchronous load callbacks.
 */
public class ViewImg extends Activity{

	private Intent curIntent;
	private Intent nxtIntent;
	private NetUtils sendStat;
	private String url_stat;
	private String url_base;
	private String url_dmenu;
	private String url_test;
	private String url_imgs;
	private LinearLayout LLbuttons;
	/**
	 * True while the button bar is shown; viewMenu is the only place that flips it.
	 */
	private boolean buttView=false;
	private Bitmap bmMain;
	private ViewPager iPager;
	private AdapterPageview adapter;

	private DisplayImageOptions displayOptions;
	private ImageLoaderConfiguration configMain;
	private ImageLoader imageLoader;
	private int curMimg;
	/**
	 * Longer side of the screen in pixels, handed to the pager adapter.
	 */
	private int imgMaxPixels;
	/**
	 * Starts at 13 but onCreate replaces it with the package versionCode, or with 0 if that lookup
	 * fails; it is the first value formatted into url_stat.
	 */
	private int curKver=13;
	private View viewHierarchy;
	private Context mContext;

	//контейнеры для картинок для прокрутки
	int[] mImg;
	/**
	 * Parallel arrays from the intent, indexed by pager position: fImg and iImg give the folder
	 * and file name appended to url_dmenu, mImg the numeric id used in stats and passed to VK/FB,
	 * zImg is only handed to the adapter.
	 */
	String[] iImg;
	String[] fImg;
	float[] zImg;
	int cPos;
	private Resources mResources;
	private NetUtils netTest;
	
	/**
	 * Dialog id shared by showDialog in onClick and the switch in onCreateDialog.
	 */
	private final int IDD_WALLPAPER=0;
	/**
	 * progName, progSign and progNmst are parallel and indexed by itProg: display name for the "no
	 * application" toast, substring searched in handler package names, and short tag sent in
	 * stats. itProg 99 lies outside all three.
	 */
	private String[] progName = { "WhatsApp Messenger", "Google Mail"};
	private String[] progSign = { "whatsapp", "google.android.gm"};
	private String[] progNmst = { "wa", "gm"};
    private int itProg=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The layout is chosen from the current orientation, so landscape and portrait use
		// different button bar layouts and animations.
		super.onCreate(savedInstanceState);
    	mContext=this;
		mResources=getResources();

    	//определяем ориентацию для выбора макета
    	if (mResources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
    		setContentView(R.layout.act_viewimg_h);
    	} else {
    		setContentView(R.layout.act_viewimg);
    	}
    	
    	//определяем размеры экрана
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metricsB = new DisplayMetrics();
		display.getMetrics(metricsB);	
		// Example: a 720x1280 display gives imgMaxPixels 1280; a 1280x720 one also gives 1280.
		if (metricsB.widthPixels>metricsB.heightPixels){
			imgMaxPixels=metricsB.widthPixels;
		} else {
			imgMaxPixels=metricsB.heightPixels;
		}
		
		//разбираем переданные данные
        curIntent = getIntent();
        // Base prefix for every image URL built in SendMail, SendVK, SendFB and SetWP.
        url_dmenu = curIntent.getStringExtra("dbase");
    	mImg=curIntent.getIntArrayExtra("mImg"); 
    	iImg=curIntent.getStringArrayExtra("iImg"); 
    	fImg=curIntent.getStringArrayExtra("fImg"); 
    	zImg=curIntent.getFloatArrayExtra("zImg"); 
    	// Position of the image to open first; 0 when the extra is absent.
    	cPos=curIntent.getIntExtra("cPos", 0);
    	
 		//адреса сисетмы сбора статистики
        url_base=mResources.getString(R.string.url_base);
        // url_stat is later used as a String.format pattern filled with version code, image id and
        // a program tag, in that order.
        url_stat=mResources.getString(R.string.url_base)+mResources.getString(R.string.url_stat);

		    	
    	//объект для отправки статистики
        sendStat=new NetUtils(mContext);

		//определяем версию программы
	  	try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			curKver=pInfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	        	curKver=0;
	            e.printStackTrace();
	        }    		

	        File cacheDir = StorageUtils.getCacheDirectory(mContext);
		   	// Loader settings for paging: 5 threads, a 2 MB frequency-limited memory cache, an
		   	// unlimited disc cache in the app cache dir, 5 s connect and 30 s read timeouts.
		   	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
		   		.memoryCacheExtraOptions(800, 800)
		   		.discCacheExtraOptions(800, 800, Bitmap.CompressFormat.JPEG, 75, null)
		           .threadPoolSize(5)
		           .threadPriority(Thread.NORM_PRIORITY - 2)
		           .denyCacheImageMultipleSizesInMemory()
		           .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
		           .discCache(new UnlimitedDiscCache(cacheDir))
		           .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		           .imageDownloader(new BaseImageDownloader(mContext, 5 * 1000, 30 * 1000))
		           .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		           .build();
		imageLoader = ImageLoader.getInstance();
		ImageLoader.getInstance().init(config);

		//задаем возможности пейджера и  реакцию на нажатие
        iPager=findViewById(R.id.ImagePager);
        // A tap on the pager toggles the button bar.
        iPager.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewMenu();					
			}
        });

     	// The adapter receives the loader and all four arrays; setting both its start item and the
     	// pager's current item to cPos makes the tapped image appear first.
     	adapter=new AdapterPageview(mContext,this,imageLoader,url_dmenu,mImg,iImg,fImg,zImg,imgMaxPixels);
     	adapter.setStartItem(cPos);
        iPager.setAdapter(adapter);
        iPager.setCurrentItem(cPos);
        
        LLbuttons=findViewById(R.id.llbuttons); 
        
			MakeMoney();
	 }

	/**
	 * Routes button ids: ButWhap sends with progSign[0], ButGmail with progSign[1], ButSend with
	 * 99 meaning any handler; ButSetWP opens the confirm dialog, and imageLoaded toggles the bar
	 * like a pager tap.
	 */
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ButWhap:
				SendMail(0);					
				break;			
			case R.id.ButGmail:
				SendMail(1);					
				break;			
			case R.id.ButSend:
				SendMail(99);
				break;				
			case R.id.ButSetWP:
				// The wallpaper is set only from the dialog's positive button, not here.
				showDialog(IDD_WALLPAPER);  
				break;			
			case R.id.ButSendVK:
				SendVK();					
				break;			
			case R.id.ButSendFB:
					SendFB();					
				break;		
			case R.id.imageLoaded:
				viewMenu();
				break;
		}		
	}

	//меняет вид меню
	private void viewMenu()
	{
		// Picks the animation from both the new state and the orientation, so four animations
		// exist: hide or show, horizontal or vertical.
		Animation anim;
		if (buttView){
			if (mResources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				anim=AnimationUtils.loadAnimation(this, R.anim.smenu_h_gone);
			} else {
				anim=AnimationUtils.loadAnimation(this, R.anim.smenu_v_gone);
			}
			buttView=false;	
		} else {
			if (mResources.getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				anim=AnimationUtils.loadAnimation(this, R.anim.smenu_h_view);
			} else {
				anim=AnimationUtils.loadAnimation(this, R.anim.smenu_v_view);
			}
			buttView=true;	
		}
		// When showing, the bar is made visible before animating so the slide-in is drawn; when
		// hiding, the animation is started and the bar set GONE right after.
		if (buttView){
			LLbuttons.setVisibility(View.VISIBLE);
			LLbuttons.startAnimation(anim);
		} else {
			LLbuttons.startAnimation(anim);
			LLbuttons.setVisibility(View.GONE);
		};		
	}
	
	  // ===========================================================
	  // MAIL
	  // ===========================================================
	private void SendMail(int itPrg)
	{
		// Stored in a field because the asynchronous load callback reads itProg after this method
		// has returned.
		itProg=itPrg;

        File cacheDir = StorageUtils.getCacheDirectory(mContext);

        // Per-request display options: 1 s delay before loading, no disc caching, exact scaling
        // and 16-bit RGB_565 pixels to keep the bitmap small.
        displayOptions=new DisplayImageOptions.Builder()
		   .resetViewBeforeLoading(false)	
		   .delayBeforeLoading(1 * 1000)
		   .cacheOnDisc(false)
		   .considerExifParams(false)
		   .imageScaleType(ImageScaleType.EXACTLY)
		   .bitmapConfig(Bitmap.Config.RGB_565)
		   .handler(new Handler())
	       .build();

	   	configMain = new ImageLoaderConfiguration.Builder(mContext)
	   		.memoryCacheExtraOptions(800, 800)
	   		.discCacheExtraOptions(800, 800, Bitmap.CompressFormat.JPEG, 75, null)
	           .threadPoolSize(5)
	           .threadPriority(Thread.NORM_PRIORITY - 2)
	           .denyCacheImageMultipleSizesInMemory()
	           .memoryCache(new WeakMemoryCache())
	           .discCache(new UnlimitedDiscCache(cacheDir))
	           .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	           .imageDownloader(new BaseImageDownloader(mContext, 5 * 1000, 30 * 1000))
	           .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
	           .build();
		// getCurrentItem is read for each array, so the URL and id match whatever page is shown
		// when the button is pressed.
		String uImg=url_dmenu+fImg[iPager.getCurrentItem()]+"/"+iImg[iPager.getCurrentItem()];
		curMimg=mImg[iPager.getCurrentItem()];        
		String nPrg="sm";
		// Tag selection: 0 gives "wa", 1 gives "gm", and 99 fails the bounds check so the tag
		// stays "sm".
		if (itProg<progNmst.length){
			nPrg=progNmst[itProg];
		}
		
        // Stats are sent before the image loads, so the request goes out even if the load later
        // fails.
        sendStat.isSiteConnect(String.format(url_stat,curKver,curMimg,nPrg));
		imageLoader = ImageLoader.getInstance();
		ImageLoader.getInstance().init(configMain);
        ImageSize targetSize = new ImageSize(800, 800);
        // Only onLoadingComplete is overridden, so a failed or cancelled load shows nothing to the
        // user.
        imageLoader.loadImage(uImg, targetSize, displayOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                PackageManager pm = mContext.getPackageManager();
                
                bmMain=loadedImage;

                String email_subj=mResources.getString(R.string.frm_mail_shb_title);
                String email_text=mResources.getString(R.string.frm_mail_shb_text);
                String mess_noap=mResources.getString(R.string.mess_send_no_application);
                String mess_nosd=mResources.getString(R.string.mess_send_nosd);

                Uri uri = null;
                // TempFile writes the bitmap to a file and exposes its Uri; a null Uri is treated
                // as no storage and shows the no-SD toast.
                TempFile tf=new TempFile(mResources);
                tf.saveBitmap(mContext, bmMain);
                uri=tf.tf_uri;

                if (uri!=null){
                	//отправка SEND
                	Intent sendimg=new Intent(Intent.ACTION_SEND);
                	sendimg.setType("image/jpeg");
                	sendimg.putExtra(Intent.EXTRA_SUBJECT, email_subj);
                	sendimg.putExtra(Intent.EXTRA_TEXT,    email_text);
                	sendimg.putExtra(Intent.EXTRA_STREAM, uri);

               		boolean resolved=false;
                	
                	// For 0 or 1 the intent is pinned to the first handler whose lowercased
                	// package name contains progSign[itProg]; if none matches, resolved stays
                	// false.
                	if (itProg!=99){
	                	final List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(sendimg, PackageManager.MATCH_DEFAULT_ONLY);
	            		for(final ResolveInfo resolveInfo: resolvedInfoList){
	            			if (resolveInfo.activityInfo.packageName.toLowerCase().contains(progSign[itProg]))
	            			{
	            				sendimg.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
	            				resolved=true;
	            				break;
	            			}
	            		}
                	} else {
                		//безадресная отправка не через фильтр
	                	ComponentName cn=sendimg.resolveActivity(pm);
	                	if (cn!=null){
	                		resolved=true;
	                	}

                	}
                	//проверка реального присутствия программы
            		if (!resolved) {
            			// Guards the index for 99, where the toast gets an empty program name.
            			String nameApp = (itProg < progName.length) ? progName[itProg] : "";
                    	Toast.makeText(mContext, String.format(mess_noap,nameApp), Toast.LENGTH_LONG).show();
            		} else {
            			startActivity(sendimg);
            		}
                } else {
                	Toast.makeText(mContext, mess_nosd, Toast.LENGTH_LONG).show();                    			
                }
            	
                // The bitmap is recycled once the file is written and the intent started, since
                // the sending app reads the file, not this bitmap.
                if (bmMain!=null) bmMain.recycle();

            }
        });     

	   }

	  // ===========================================================
	  // VK
	  // ===========================================================	

		private void SendVK()
		{
	        // No stats request is sent here; SendVK_main receives the URL and image id under the
	        // extras "URL" and "mimg".
	        String uImg=url_dmenu+fImg[iPager.getCurrentItem()]+"/"+iImg[iPager.getCurrentItem()];
			curMimg=mImg[iPager.getCurrentItem()];  

			Intent intnt = new Intent(this, SendVK_main.class);
			intnt.putExtra("URL",uImg);
			intnt.putExtra("mimg", curMimg);
			startActivity(intnt);		
		}
	
		  // ===========================================================
		  // FB
		  // ===========================================================	
		private void SendFB()
		{
	        // Same hand-off as SendVK, to SendFB_main with the same extra keys.
	        String uImg=url_dmenu+fImg[iPager.getCurrentItem()]+"/"+iImg[iPager.getCurrentItem()];
			curMimg=mImg[iPager.getCurrentItem()];  

			Intent intnt = new Intent(this, SendFB_main.class);
			intnt.putExtra("URL",uImg);
			intnt.putExtra("mimg", curMimg);
			startActivity(intnt);		
		}		

	  // ===========================================================
	  // WALLPAPER
	  // ===========================================================		
		@SuppressWarnings("deprecation")
		private void SetWP()
		{
			// Options differ from SendMail by also turning off memory caching, and the
			// configuration uses a single thread with no memory cache set.
			File cacheDir = StorageUtils.getCacheDirectory(mContext);

	        displayOptions=new DisplayImageOptions.Builder()
   		   .resetViewBeforeLoading(false)	
   		   .delayBeforeLoading(1 * 1000)
   		   .cacheInMemory(false)
   		   .cacheOnDisc(false)
   		   .considerExifParams(false)
   		   .imageScaleType(ImageScaleType.EXACTLY)
   		   .bitmapConfig(Bitmap.Config.RGB_565)
   		   .handler(new Handler())
   	       .build();

	        
		   	configMain = new ImageLoaderConfiguration.Builder(mContext)
		   		.memoryCacheExtraOptions(800, 800)
		   		.discCacheExtraOptions(800, 800, Bitmap.CompressFormat.JPEG, 75, null)
		           .threadPoolSize(1)
		           .threadPriority(Thread.NORM_PRIORITY - 2)
		           .denyCacheImageMultipleSizesInMemory()
		           .discCache(new UnlimitedDiscCache(cacheDir))
		           .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		           .imageDownloader(new BaseImageDownloader(mContext, 5 * 1000, 30 * 1000))
		           .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		           .build();
			String uImg=url_dmenu+fImg[iPager.getCurrentItem()]+"/"+iImg[iPager.getCurrentItem()];
			curMimg=mImg[iPager.getCurrentItem()];  
	        // Stats tag for wallpaper is the fixed string "wp".
	        sendStat.isSiteConnect(String.format(url_stat,curKver,curMimg,"wp"));	        
			imageLoader = ImageLoader.getInstance();
			ImageLoader.getInstance().init(configMain);
	        ImageSize targetSize = new ImageSize(800, 800);
	        imageLoader.loadImage(uImg, targetSize, displayOptions, new SimpleImageLoadingListener() {
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	            	
	            	String mess_wallpap=mResources.getString(R.string.mess_wallpap);
	                Bitmap bmap1 = loadedImage;

	                Bitmap bmap2 = null;

             
                // Target canvas is twice the screen width and exactly the screen height.
                DisplayMetrics metrics = new DisplayMetrics(); 
                getWindowManager().getDefaultDisplay().getMetrics(metrics); 
                int height = metrics.heightPixels; 
                int width = metrics.widthPixels*2; 
                int b_height = bmap1.getHeight();
                int b_width = bmap1.getWidth();
                
                // Scale factors that would make the image fill the canvas width or height.
                float pw = (float)width/b_width;
                float ph = (float)height/b_height;               

                float p;
                int p_width, p_height;

                // вписываем картинку в область обоев с сохранением пропорций
                p = (pw < ph) ? pw : ph;
                p_width = Math.round(b_width*p);
                p_height = Math.round(b_height*p);               

                // On OutOfMemoryError bmap2 stays null, so the wallpaper step below is skipped and
                // the failure toast is shown.
                try {bmap2=Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);} catch (OutOfMemoryError o) {Toast.makeText(mContext, R.string.mess_wallpap_err, Toast.LENGTH_LONG).show();} 

                // Centers the scaled image; for the example above this is Rect(80, 0, 1360, 1280),
                // leaving 80-pixel side margins as bmap2 was created.
                Rect d_rect = new Rect((width-p_width)/2, (height-p_height)/2,
                		(width-p_width)/2+p_width, (height-p_height)/2+p_height);

                if (bmap2 != null) {
                    Canvas canvas = new Canvas(bmap2);
                    // A null source rect draws the whole loaded bitmap, stretched to d_rect.
                    canvas.drawBitmap(bmap1, null, d_rect, null);
                    
            	    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            	    try {
            	        // On an IOException the toast below tells of the failure.
            	        myWallpaperManager.setBitmap(bmap2);
            	    } catch (IOException e) {
            	        e.printStackTrace();
            	        mess_wallpap=mResources.getString(R.string.mess_wallpap_err);
            	    }                    
                    
            	    // Shows the success text, or the error text if setBitmap threw.
            	    Toast toast = Toast.makeText(mContext, mess_wallpap, Toast.LENGTH_LONG);
            	    toast.show();
                }
                // Both bitmaps are recycled after use; bmap2 is only non-null if its allocation
                // succeeded.
                if (bmap1 != null) bmap1.recycle();
                if (bmap2 != null) bmap2.recycle();
	            }
	        });           

		}
	  
	  	/**
	  	 * Builds the wallpaper confirm dialog for IDD_WALLPAPER; any other id returns null.
	  	 */
	  	@Override
		protected Dialog onCreateDialog(int id) {
			AlertDialog alert;
			switch (id) {
			// The dialog cannot be cancelled with the back button, so the
			// user must choose yes or no.
			case IDD_WALLPAPER:
			    String dialog_wallpap_mess=getResources().getString(R.string.dialog_wallpap_mess);			    
			    String dialog_wallpap_ok=getResources().getString(R.string.dialog_wallpap_ok);			    
			    String dialog_wallpap_no=getResources().getString(R.string.dialog_wallpap_no);			    
			    
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(dialog_wallpap_mess)
					   .setCancelable(false)
					   .setPositiveButton(dialog_wallpap_ok, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int id ) {							
							   dialog.cancel();
							   // The dialog is dismissed before the wallpaper load starts; SetWP
							   // runs only from this button.
							   SetWP();
						   }
					   })
					   .setNegativeButton(dialog_wallpap_no, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
						   }
					   });
				alert = builder.create();
				return alert;
				default:
						break;
			}
			return null;
		}	
		
		// ===========================================================
		  // MONEY
		  // ===========================================================
		void MakeMoney()
		{
			// Passes the context and this activity to MoneyMake and asks it for BannerView.
			final MoneyMake mm=new MoneyMake(mContext,this);
			mm.BannerView();
		}

		@Override
		protected void onDestroy() 
		{
		    super.onDestroy();
		    // Recycles the bitmap kept from the last SendMail load, if any.
		    if (bmMain != null){ bmMain.recycle(); } ;
		    System.gc();
		}		
}
