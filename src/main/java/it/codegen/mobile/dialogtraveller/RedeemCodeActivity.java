/*
 * Shows a redeem code, passed in the "code" extra, as text and as a QR image fetched over the
 * network. onCreate finishes at once when the extra is missing. Otherwise the code text is set,
 * and the image URL is built by appending the URI-encoded code to a fixed chart request. The image
 * loader's callbacks swap a progress bar and the image view as the load starts, completes, fails
 * or is cancelled.
 */
package it.codegen.mobile.dialogtraveller;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;

public class RedeemCodeActivity extends MATABaseActivity {

	public static final String INTENT_KEY_CODE = "code";

	/**
	 * The code is appended after the final parameter name, so that parameter must stay last.
	 */
	private static final String url = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=H|0&chl=";

	private String text = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem_code);

		if (getIntent().getExtras() != null && getIntent().hasExtra(INTENT_KEY_CODE))
			setupUI();
		else
			finish();

	}

	private void setupUI() {
		text = getIntent().getStringExtra(INTENT_KEY_CODE);
		ImageView qrImage = (ImageView) findViewById(R.id.image_qr);
		// The QR download is skipped when the layout has no image view, but the code's text view
		// is used without a check.
		if (qrImage != null)
			download(getImageUrl(text), qrImage);
		TextView textCode = (TextView) findViewById(R.id.d_redeem_code);
		textCode.setText(text);
	}

	private String getImageUrl(String text) {
		// Uri.encode escapes characters such as spaces and ampersands, so the code cannot break
		// the query string.
		return url + Uri.encode(text);
	}

	private void download(String url, final ImageView view) {
		final ProgressBar progressImage = (ProgressBar) findViewById(R.id.d_redeem_progress);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// The shared loader is initialised with the app configuration on every call, before
		// displayImage uses it.
		imageLoader.init(ConnectionUtil.getImageLoaderConfig(getApplicationContext()));
		imageLoader.displayImage(url, view, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View v) {
				progressImage.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
			}

			// On failure the progress bar goes and the image stays hidden, leaving the code as
			// text; on cancel the spinner keeps showing in place of an image.
			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				progressImage.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				progressImage.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);

			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
				progressImage.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker easyTracker = EasyTracker.getInstance();
		easyTracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance();
		easyTracker.activityStop(this);
	}
}
