/*
 * Shows an ad module inside an AppModuleActivity. loadingModule records the ad and its URL and
 * starts that activity. displayModuleInCurrentActivity then takes the activity, creates the
 * AppWebView, copies the ad's size, position, mask and tracking settings into static fields, and
 * loads the ad HTML, which attaches a translucent mask, the web view and a close button to a
 * RelativeLayout over the activity's content. The web view reports back through onAppModuleLoaded,
 * onLinkClick and onCloseClick, which fire tracking URLs and notify both listeners. destroyAd ends
 * the cycle: it removes the views, deletes cached files and finishes the activity this controller
 * started. Most fields are static, so every controller instance shares them.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Executes an ad module.
 */
public class AppModuleController extends AppModuleControllerBase {

	//HTML contents
	private static String html = "";
	/**
	 * Holds the mask, the web view and the close button. attachViews creates it when setLayout was
	 * not called.
	 */
	private RelativeLayout layout;
	/**
	 * Created only when fullScreen is set, and kept invisible until showElements runs.
	 */
	private View maskView = null;
	/**
	 * Margins for the first placement of the web view; the updateLayout call at the end of
	 * attachViews replaces them with centred margins.
	 */
	private static int posX;
	private static int posY;
	/**
	 * The parent the web view was last detached from in attachViews.
	 */
	private static ViewGroup parentView;

	/**
	 * These defaults are overwritten from the ad in displayModuleInCurrentActivity.
	 */
	private static boolean fullScreen = true;
	private static float maskAlpha = 0.5f;
	private static boolean adLoaded = false;
	private static boolean adDestroyed = false;
	private static boolean onAdLoaded = false;
	private static int screenHeight;
	private static int screenWidth;
	/**
	 * The ad's orientation value; updateLayout treats 0 specially when deciding whether to swap
	 * width and height.
	 */
	private static int orientation;
	private static int adHeight;
	private static int adWidth;
	private static ArrayList<String> closeTrackingUrls;
	private static ArrayList<String> clickTrackingUrls;
	private static AppWebView webView;
	/**
	 * True only when startActivity returned without ActivityNotFoundException; destroyAd finishes
	 * the activity only in that case.
	 */
	private boolean activityStarted;
	static final int REQUEST_CODE = 10001;
	private AppModuleLoaderListener loaderListener;


	@Override
	public void destroyModule() {
		// destroyCalled makes the close path run at most once; later calls do nothing.
		if(!destroyCalled){
			destroyCalled = true;
			onCloseClick(webView);
		}
	}

	private void loadHtml(String html) {


		// The base URL points into the module's cache folder, so relative resources in the HTML
		// resolve against the cached files.
		String baseUrl = AppFileEncryption.decodeString("")+AppModuleCache.getCacheRoot() + BuildConfig.decodeString("") + moduleUrl + AppFileEncryption.decodeString("");


		if (html != null) {

			// The loader is told the module is displayed before the page loads; destroyAd later
			// reports false.
			loaderListener.onModuleDisplayed(true);

			AppLog.d("", AppFileEncryption.decodeString("")+html);
			webView.setLoadingURL(null);
			webView.loadDataWithBaseURL(baseUrl, html, BuildConfig.decodeString(""), AppFileEncryption.decodeString(""), null);
			// The views are attached as soon as loading starts, and the mask stays hidden until
			// showElements.
			attachViews();
		} else {
			AppLog.d("", BuildConfig.decodeString(""));
		}
	}

	@Override
	public void loadingModule(Context context, String htmlUrl, AppAd adItem) {
		// Per-load flags are reset so a reused controller starts fresh.
		this.moduleClosed = false;
		this.moduleLoaded = false;
		this.moduleClicked = false;
		
		if (this.destroyCalled) {
			AppLog.d("", BuildConfig.decodeString(""));
		}
		
		this.ad = adItem;
		this.activityStarted = false;

		moduleUrl = htmlUrl;

		// When no matching activity is registered, the exception is only logged and
		// activityStarted stays false.
		try {
			AppModuleActivity.startActivity(context, this,adItem);
			activityStarted = true;
		} catch (ActivityNotFoundException e) {
			AppLog.ue(AppFileEncryption.decodeString(""));
		}
	}

	@Override
	public void setListener(AppModuleListener listener) {
		this.moduleListener = listener;
	}

	/**
	 * The context is not kept; only the loader listener is stored.
	 */
	public AppModuleController(Context context,AppModuleLoaderListener aListener) {
		this.loaderListener = aListener;

	}
	/**
	 * Must be called before attachViews for the given layout to be used instead of a new one.
	 */
	public void setLayout(RelativeLayout aLayout) {
		this.layout = aLayout;
	}

	private void addCloseButton() {

		// The close control is square. Its top and right margins are 10% of its side, e.g. a size
		// of 40 gives 40*10/100 = 4 px each.
		final int closeWidth = ad.getCloseSize();
		final int closeHeight = ad.getCloseSize();

		ViewGroup.MarginLayoutParams closeSize = new ViewGroup.MarginLayoutParams(closeWidth, closeHeight);
		closeSize.setMargins(0, closeHeight * 10 / 100, closeWidth * 10 / 100, 0);
		RelativeLayout.LayoutParams closePosition = new RelativeLayout.LayoutParams(closeSize);
		// A fixed id lets the ALIGN_TOP and ALIGN_RIGHT rules pin the close control to the web
		// view's top-right corner.
		webView.setId(88888888);
		closePosition.addRule(RelativeLayout.ALIGN_TOP, webView.getId());
		closePosition.addRule(RelativeLayout.ALIGN_RIGHT, webView.getId());

		// Add delete button
		ImageButton deleteButton = new ImageButton(activity);
		deleteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		deleteButton.setPadding(0, 0, 0, 0);
		deleteButton.setBackgroundColor(Color.TRANSPARENT);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseClick(webView);
			}
		});

		final Bitmap closeBitmap = BitmapFactory.decodeFile(AppModuleCache.getResourceFolder() + BuildConfig.decodeString("") +
				AppModuleCache.CLOSE_IMAGE);
		deleteButton.setImageBitmap(closeBitmap);

		// With a delay of 0 the button appears at once. Otherwise a spinner takes its place for
		// getCloseDelay() seconds (e.g. 5 gives 5000 ms) and is then swapped for the button.
		// closeButtonShown is set only when the button is added.
		if (ad.getCloseDelay() == 0) {
			closeButtonShown = true;
			layout.addView(deleteButton, closePosition);
		} else {
			// Show a spinning placeholder until the close delay has passed
			Drawable loadingDrawable = Drawable.createFromPath(AppModuleCache.getResourceFolder() +
					AppFileEncryption.decodeString("") + AppModuleCache.LOAD_IMAGE);
			ImageView loadingImage = new ImageView(activity);
			loadingImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			loadingImage.setPadding(0, 0, 0, 0);
			loadingImage.setBackgroundDrawable(loadingDrawable);
			// Turns about its own centre once every 2 seconds and repeats until clearAnimation.
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(2000);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			rotateAnimation.setRepeatMode(Animation.RESTART);
			loadingImage.startAnimation(rotateAnimation);
			// The empty listener makes the spinner clickable, so taps on it are consumed instead
			// of reaching views below.
			loadingImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			layout.addView(loadingImage, closePosition);

			// Relies on handler having been created in displayModuleInCurrentActivity before
			// attachViews runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadingImage.clearAnimation();
					layout.removeView(loadingImage);
					layout.addView(deleteButton, closePosition);
					closeButtonShown = true;
				}
			}, ad.getCloseDelay() * 1000);
		}
	}

	/**
	 * Centres the web view on the current screen and swaps the ad's width and height when its
	 * shape does not suit the orientation.
	 */
	public void updateLayout(int newOrientation) {
		AppLog.d("",AppFileEncryption.decodeString(""));
		RelativeLayout.LayoutParams scaleWebView, scaleMaskView;
		ViewGroup.MarginLayoutParams rect;
		int[] screenWidthHeight = AppDeviceParamaters.getScreenWidthHeight(activity);

		int w = screenWidthHeight[0];
		int h = screenWidthHeight[1];

		if (webView == null) {
		} else {
			// Swaps when the ad has orientation 0 and is wider than tall in portrait, or is taller
			// than wide in landscape. Example: a 480x320 ad on a 1080x1920 portrait screen becomes
			// 320x480 with margins (1080-320)/2 = 380 and (1920-480)/2 = 720. An ad larger than
			// the screen gets negative margins.
			if ((orientation == 0 && newOrientation == Configuration.ORIENTATION_PORTRAIT && adWidth > adHeight) || (newOrientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
				rect = new ViewGroup.MarginLayoutParams(adHeight, adWidth);
				rect.setMargins((w - adHeight) / 2, (h - adWidth) / 2, 0, 0);
				scaleWebView = new RelativeLayout.LayoutParams(rect);
				layout.updateViewLayout(webView, scaleWebView);
			} else {
				rect = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
				rect.setMargins((w - adWidth) / 2, (h - adHeight) / 2, 0, 0);
				scaleWebView = new RelativeLayout.LayoutParams(rect);
				layout.updateViewLayout(webView, scaleWebView);
			}
		}

		// Stretches the mask to the current screen size; this relies on attachViews having added
		// maskView.
		if (fullScreen) {
			rect = new ViewGroup.MarginLayoutParams(w, h);
			rect.setMargins(0, 0, 0, 0);
			scaleMaskView = new RelativeLayout.LayoutParams(rect);
			layout.updateViewLayout(maskView, scaleMaskView);
		}
	}

	/**
	 * Children are added in order mask, web view, close control, so each later view draws above
	 * the earlier ones.
	 */
	private void attachViews() {
		AppLog.d("",BuildConfig.decodeString(""));

		if(layout == null){
			AppLog.d("",AppFileEncryption.decodeString(""));
			layout = new RelativeLayout(activity);
		}
		AppLog.d("",BuildConfig.decodeString("")+screenWidth+AppFileEncryption.decodeString("")+screenHeight);

		try {

			// Add mask
			if (fullScreen) {
				AppLog.d("",BuildConfig.decodeString(""));

				maskView = new View(activity);
				maskView.setMinimumHeight(WindowManager.LayoutParams.FILL_PARENT);
				maskView.setMinimumWidth(WindowManager.LayoutParams.FILL_PARENT);
				maskView.setBackgroundColor(Color.BLACK);
				// An alpha of 0.5 gives (int)127.5 = 127 out of 255.
				int alpha = (int)(maskAlpha*255);
				maskView.getBackground().setAlpha(alpha);


				maskView.setVisibility(View.INVISIBLE);
				maskView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Blocks clicks from reaching views under the mask
					}
				});

				ViewGroup.MarginLayoutParams rect = new ViewGroup.MarginLayoutParams(
						screenWidth,
						screenHeight);
				rect.setMargins(0, 0, 0, 0);
				RelativeLayout.LayoutParams scale = new RelativeLayout.LayoutParams(rect);


				layout.addView(maskView, scale);
				AppLog.d("",AppFileEncryption.decodeString(""));
			}
		} catch (Exception e) {
			AppLog.e("",e.getMessage());
		}

		// Add web view
		if (webView != null) {
			AppLog.d("",BuildConfig.decodeString(""));
			// A view can have only one parent, so the web view is detached from any previous
			// parent before addView.
			parentView = (ViewGroup) webView.getParent();
			if (parentView == null) {
				AppLog.d("",AppFileEncryption.decodeString(""));
			} else {
				parentView.removeView(webView);
			}
			ViewGroup.MarginLayoutParams rect = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
			rect.setMargins(posX, posY, 0, 0);
			RelativeLayout.LayoutParams scale = new RelativeLayout.LayoutParams(rect);

			layout.addView(webView, scale);
			AppLog.d("",BuildConfig.decodeString(""));
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.requestFocus();
		}

		// Add close button
		addCloseButton();

		// Replaces the posX/posY placement with centred margins for the activity's current
		// orientation.
		updateLayout(activity.getResources().getConfiguration().orientation);

		LayoutParams lp = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		// If adding fails, the layout is detached from its current parent and added once more;
		// that second attempt is not guarded.
		try{
			activity.addContentView(layout,lp);
		}catch(Exception e){

			AppLog.d("",AppFileEncryption.decodeString(""));
		    try{
				((ViewGroup)layout.getParent()).removeView(layout);
		    
			}catch(Exception ex){
				AppLog.printStackTrace("",ex);
				AppLog.e("",BuildConfig.decodeString("") +ex.getMessage());
			}
			activity.addContentView(layout, lp);
		}
		AppLog.d("",AppFileEncryption.decodeString(""));
	}


	/**
	 * A non-null argument must be an AppModuleActivity, or the cast throws; null keeps the
	 * previous activity. Always returns true.
	 */
	public boolean displayModuleInCurrentActivity(Activity activity) {
		boolean retVal = true;
		AppLog.d("",BuildConfig.decodeString(""));
		if(activity != null){
		this.activity = (AppModuleActivity) activity;
		}
		// The Handler is bound to the calling thread's looper and later runs the close-delay swap.
		handler = new Handler();
		webView = new AppWebView(this.activity, this);
		webView.setOpenNative(ad.isOpenNative());
		AppLog.d("",AppFileEncryption.decodeString(""));
		// These pixel sizes size the mask in attachViews, whereas updateLayout asks
		// AppDeviceParamaters instead.
		DisplayMetrics dm = this.activity.getApplicationContext().getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        adHeight = ad.getHeight();
        adWidth = ad.getWidth();
        orientation = ad.getOrientation();
        posX = ad.getPositionX();
        posY = ad.getPositionY();
        closeTrackingUrls = ad.getCloseTrackingUrls();
        clickTrackingUrls = ad.getClickTrackingUrls();
        fullScreen = ad.isFullScreen();
        maskAlpha = ad.getMaskAlpha();
        
         
    	// The ad fields must be copied before loadHtml, because attachViews and updateLayout read
    	// them.
    	html = ad.getHtml();

        loadHtml(html);
		return retVal;
	}

	@Override
	public void onCloseClick(WebView view) {
		AppLog.d("",BuildConfig.decodeString(""));


		// Close URLs are read from the ad itself, not from the static closeTrackingUrls field.
		ArrayList<String> tmpTrackingUrls = ad.getCloseTrackingUrls();
		
		AppLog.d("",AppFileEncryption.decodeString("")+tmpTrackingUrls);
		
		if (tmpTrackingUrls != null && tmpTrackingUrls.size()>0) {
			int i = 0;
			while (i < tmpTrackingUrls.size()) {
				try {
					

					AppLog.d("",BuildConfig.decodeString("")+tmpTrackingUrls.get(i));

					// A failure on one URL is swallowed so the remaining URLs are still tracked
					// and destroyAd still runs.
					trackUrl(tmpTrackingUrls.get(i));
				} catch (Exception e) {}
				i++;
			}
		}

		// The static webView is passed, not the view argument.
		destroyAd(webView);
	}


	@Override
	public void onLinkClick(WebView v, String urlString) {
		AppLog.d("",AppFileEncryption.decodeString("")+urlString);
		
		// Listener callbacks fire only for this controller's web view; click tracking below runs
		// for any view.
		if(v == webView){
			onClicked(moduleListener, moduleUrl,urlString);
			handleClick();
		}

		ArrayList<String> tmpTrackingUrls = clickTrackingUrls;

		AppLog.d("",BuildConfig.decodeString("")+tmpTrackingUrls);
		if (tmpTrackingUrls != null && tmpTrackingUrls.size()>0 ) {

			int i = 0;

			while (i < tmpTrackingUrls.size()) {

				try {
					
					AppLog.d("",AppFileEncryption.decodeString("")+tmpTrackingUrls.get(i));
					trackUrl(tmpTrackingUrls.get(i));
				} catch (Exception e) {}
				i++;
			}
		}
	}

	/**
	 * Stops loading, clears the state flags, then posts view removal to the UI thread, where
	 * runOnUiThread runs it immediately if already on that thread.
	 */
	private void stopAndClose() {

		try{
			webView.setLoadingURL(null);
			webView.stopLoading();
		}catch(Exception e){}
		AppLog.i("",BuildConfig.decodeString(""));
		adDestroyed = true;
		adLoaded = false;
		onAdLoaded = false;

		try{
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (webView == null) {
				} else {
					removeAdView(webView);
				}
			}
		});
		}catch(Exception e){
		AppLog.e("",AppFileEncryption.decodeString("") +e.getMessage());		
		}
	}

	/**
	 * Makes the mask (if any), the web view and the layout visible; any exception is ignored.
	 */
	@Override
	public void showElements(WebView v) {
		try {
			if (fullScreen && maskView!= null) {
				maskView.setVisibility(View.VISIBLE);
			}

			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();

			layout.setVisibility(View.VISIBLE);

		} catch (Exception e) {}
	}

	/**
	 * Finds the cached file for moduleUrl and deletes files by its timestamp. Returns false if
	 * anything throws.
	 */
	@Override
	public boolean deleteModuleLocalCache() {
		boolean retVal = false;
		try {
			AppLog.v("",BuildConfig.decodeString("")+moduleUrl);

			File fileName = AppModuleCache.getFileName(moduleUrl,ad,"");
			AppLog.v("",AppFileEncryption.decodeString("")+fileName.getAbsolutePath());

			retVal = AppModuleCache.deleteFilesByTimeStampOfAdFile(fileName);
		} catch (Exception e) {
			AppLog.printStackTrace("",e);
		}

		return retVal;
	}

	/**
	 * Destroys the web view and nulls the shared field, so updateLayout afterwards skips web view
	 * sizing. Detaching the layout fails harmlessly when it has no parent.
	 */
	private void removeAdView(View fromWebView) {
		fromWebView.setVisibility(View.GONE);
		layout.removeView(webView);
		webView.destroy();
		webView = null;
		removeMaskView();
		
		try{
			((ViewGroup)layout.getParent()).removeView(layout);
		}catch (Exception e) {
			// the layout was not attached to a parent
			AppLog.e("",BuildConfig.decodeString("") +e.getMessage());
		}
	}

	private void removeMaskView() {
		AppLog.d("",BuildConfig.decodeString(""));
		try{
			layout.removeView(maskView);
			maskView = null;
		}catch (Exception e) {
			AppLog.e("", AppFileEncryption.decodeString("")+e.getMessage());
		}
	}

	@Override
	public void hideElements(WebView v) {
		try {
			webView.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
		} catch (Exception e) {}
	}

	/**
	 * Order: stop and remove the views, delete the cache, tell the loader, finish the activity if
	 * this controller started it, then call onClosed only if the page had reported loading.
	 */
	@Override
	public void destroyAd(WebView webView) {
		AppLog.i("", BuildConfig.decodeString(""));
		adDestroyed = true;

		stopAndClose();
		
		deleteModuleLocalCache();

		loaderListener.onModuleDisplayed(false);

		if(activityStarted && activity != null){
			activity.callFinish();

		}

		//trigger callback only if the module was loaded
		if(moduleLoaded){
			onClosed(moduleListener, moduleUrl);
		}

	}

	@Override
	public void setLoading(WebView v, boolean isloading) {

	}

	/**
	 * A URL counts as cached when its cache file passes AppModuleCache.isCacheValid for this ad.
	 */
	boolean isCached(String url, AppAd ad) {
		File file = AppModuleCache.getFileName(url,ad, "");
		return AppModuleCache.isCacheValid(file,ad);
	}


	public boolean getAdDestroyed() {
		return adDestroyed;
	}

	/**
	 * Writes the static flag, so it changes what every instance reports.
	 */
	public void setAdDestroyed(boolean adDestroyed) {
		AppModuleController.adDestroyed = adDestroyed;
	}

	public boolean getOnAdLoaded() {
		return onAdLoaded;
	}

	/**
	 * Call loaderListener.onModuleCompleted
	 */
	@Override
	public void onAppModuleLoaded(WebView webView) {
		// Sets both loaded flags, then notifies the loader with the base class's loadedUrl, fires
		// each impression URL, and finally tells the module listener.
		moduleLoaded = true;
		adLoaded = true;
	
		this.loaderListener.onModuleCompleted("", loadedUrl, false);

		if (ad.getImpressionUrls() != null && ad.getImpressionUrls().size()>0) {
			for (String urlString :  ad.getImpressionUrls()) {
				trackUrl(urlString);
			}
		}

		onLoaded(this.moduleListener, moduleUrl);

	}

	public boolean getAdLoaded() {

		return adLoaded;
	}

	public void onDestroy() {

	}

	@Override
	public void controlMedia(WebView v, String opt) {

	}

	public void setAdLoaded(boolean adLoaded) {
		AppModuleController.adLoaded = adLoaded;
	}

	@Override
	public boolean isModuleLoaded() {

		return moduleLoaded;
	}

	@Override
	public boolean isDisplayOnComplete() {

		// Delegates to the current ad, so this needs loadingModule to have set ad first.
		return this.ad.isDisplayOnComplete();

	}
}
