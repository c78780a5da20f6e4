/*
 * Checks whether the device has a connected network and builds the image loader configuration.
 * Both connection checks walk every NetworkInfo from ConnectivityManager and match it by type
 * name. The overload that takes a message wraps the plain check and shows an error toast when
 * offline. The two setters store a maximum image size in shared static fields, and
 * getImageLoaderConfig reads them when it builds, so they must be set first.
 */
package it.codegen.mobile.dialogtraveller.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import it.codegen.mobile.dialogtraveller.R;

import java.io.File;

public class ConnectionUtil {

	/**
	 * Both stay 0 until their setters run; a value of 0 or less in either one turns off the disc
	 * cache size limit in getImageLoaderConfig.
	 */
	private static int maxImageWidth = 0;
	private static int maxImageHeight = 0;

	public static boolean checkMobileData(Context cxt) {
		boolean status = false;

		ConnectivityManager cm = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		for (NetworkInfo ni : info) {
			// The type name is compared case-insensitively, so a connected WIFI network alone
			// still leaves the result false.
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")
					&& ni.isConnected()) {
				status = true;
				break;
			}
		}

		return status;
	}

	public static boolean checkInternetConnection(Context cxt) {
		boolean status = false;

		ConnectivityManager cm = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		for (NetworkInfo ni : info) {
			// The first connected network of any of these five types returns true; any other type
			// name is ignored even when connected.
			if ((ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected())
					|| (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni
							.isConnected())
					|| (ni.getTypeName().equalsIgnoreCase("WIMAX") && ni
							.isConnected())
					|| (ni.getTypeName().equalsIgnoreCase("ETHERNET") && ni
							.isConnected())
					|| ((ni.getTypeName().equalsIgnoreCase("BLUETOOTH") && ni
							.isConnected()))) {
				status = true;
				break;
			}
		}

		return status;
	}

	public static boolean checkInternetConnection(Context cxt,
			String offlineMsg) {
		// A null or empty message falls back to the string resource, so callers can pass "" to get
		// the default text.
		if (offlineMsg == null || offlineMsg.length() == 0) {
			offlineMsg = cxt.getResources().getString(R.string.no_internet_error);
		}

		boolean status = false;

		if (checkInternetConnection(cxt)) {
			status = true;
		} else {
			// Only the offline path gives feedback; when a connection exists the method returns
			// true silently.
			ToastFactory.createToast(cxt, offlineMsg, ToastFactory.TOAST_TYPE_ERROR);
		}

		return status;
	}

	public static ImageLoaderConfiguration getImageLoaderConfig(Context _cxt) {
		File cacheDir = StorageUtils.getCacheDirectory(_cxt);
		ImageLoaderConfiguration config = null;

		// Both limits must be positive: a width of 800 with a height of 0 takes the else branch
		// and caches images unresized.
		if (maxImageHeight > 0 && maxImageWidth > 0) {
			// The downloader allows 5 s to connect and 20 s to read, and the worker threads run
			// one step below normal priority.
			config = new ImageLoaderConfiguration.Builder(_cxt)
					.threadPoolSize(getThreadPoolSize()).threadPriority(Thread.NORM_PRIORITY - 1)
					.denyCacheImageMultipleSizesInMemory()
					.discCache(new UnlimitedDiscCache(cacheDir))
					.discCacheFileNameGenerator(new HashCodeFileNameGenerator()).imageDownloader(new BaseImageDownloader(_cxt, 5 * 1000, 20 * 1000))
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
					.discCacheExtraOptions(maxImageWidth, maxImageHeight, Bitmap.CompressFormat.PNG, 60, null)
					.build();
		} else {
			config = new ImageLoaderConfiguration.Builder(_cxt)
					.threadPoolSize(getThreadPoolSize()).threadPriority(Thread.NORM_PRIORITY - 1)
					.denyCacheImageMultipleSizesInMemory()
					.discCache(new UnlimitedDiscCache(cacheDir))
					.discCacheFileNameGenerator(new HashCodeFileNameGenerator()).imageDownloader(new BaseImageDownloader(_cxt, 5 * 1000, 20 * 1000))
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		}

		return config;
	}

	@SuppressWarnings("deprecation")
	private static int getThreadPoolSize() {
		// SDK 10 or lower gets a single loader thread, and anything newer gets two.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD ? 1 : 2;
	}

	/**
	 * No range check is done here; the value only takes effect for configurations built after this
	 * call.
	 */
	public static void setMaxImageWidth(int maxImageWidth) {
		ConnectionUtil.maxImageWidth = maxImageWidth;
	}

	public static void setMaxImageHeight(int maxImageHeight) {
		ConnectionUtil.maxImageHeight = maxImageHeight;
	}
}
