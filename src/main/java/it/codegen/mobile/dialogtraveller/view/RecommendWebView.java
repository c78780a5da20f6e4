/*
 * Loads the Facebook like plugin in recommend mode for one URL, which is percent-encoded and
 * appended as the href query value. MyChromeClient handles the plugin's script pop-ups by opening
 * each new window as a child web view inside a dialog, and it dismisses that dialog when the page
 * closes the window. Load progress switches the loading view between hidden and shown, and also
 * toggles an optional progress bar supplied by the owner.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class RecommendWebView extends WebView {
	
	private Context context;
	private static final String TAG = "RecommendWebView";
	/**
	 * Encoded form of the liked URL, appended to requestUrl as the href parameter.
	 */
	private String likeUrlEnc = "http%3A%2F%2F203.0.113.10%2Fzoomsrilanka%2Fdup%2Fnode%2F117";
	private String requestUrl = "https://www.facebook.com/plugins/like.php?api_key=YOUR_FACEBOOK_APP_ID&locale=en_US&sdk=joey&node_type=link&width=450&font=arial&layout=button_count&colorscheme=light&action=recommend&show_faces=false&send=true&extended_social_context=false&href=";
	/**
	 * The current pop-up view and its dialog are set in onCreateWindow; onCloseWindow clears the
	 * view and dismisses the dialog.
	 */
	private WebView childView = null;
	private WebView webView = this;
	private ProgressBar progressBar;
	private AlertDialog otherDialog;

	public RecommendWebView(Context context) {
		super(context);
		this.context = context;
		initSettings();
	}

	public RecommendWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initSettings();
	}
	
	public RecommendWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initSettings();
	}
	
	public void setSiteUrl(String url) {
		try {
			if (!url.contains("http")) {
				url = "http://" + url;
			}
			likeUrlEnc = Uri.encode(url);
			String urlToLoad = requestUrl + likeUrlEnc;
			webView.loadUrl(urlToLoad);
		} catch (Exception e) {
			likeUrlEnc = url;
			Log.e(TAG, "Unable to encode url");
			e.printStackTrace();
		}
	}
	
	/**
	 * JavaScript, automatic window opening and multiple-window support are switched on together so
	 * that onCreateWindow receives the plugin's pop-ups; the background colour is fully
	 * transparent.
	 */
	private void initSettings() {
		webView.setWebViewClient(new FaceBookClient());
		webView.setWebChromeClient(new MyChromeClient());
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setBackgroundColor(0x00000000);
	}
	

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	private class FaceBookClient extends WebViewClient {

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Scale changes above 2.6 are not passed on to the default handler.
			if (newScale > 2.6f) {
				return;
			} else {
				super.onScaleChanged(view, oldScale, newScale);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every navigation inside the web view that requested it.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	final class MyChromeClient extends WebChromeClient {

		ProgressDialog progressDialog;

		// Pop-up windows are shown in a dialog holding a child web view
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {

			// The progress dialog is replaced for each new window and dismissed when a page
			// reaches full progress.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading...");

			childView = new WebView(context);
			childView.getSettings().setJavaScriptEnabled(true);
			childView.getSettings().setSupportZoom(true);
			childView.getSettings().setBuiltInZoomControls(false);
			childView.setWebViewClient(new FaceBookClient());
			childView.setWebChromeClient(this);
			childView.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			EditText hiddentext = new EditText(context);
			hiddentext.setVisibility(View.GONE);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(hiddentext);
			layout.addView(childView);

			// The child stays hidden until onProgressChanged reports 100 for it.
			childView.setVisibility(View.GONE);
			builder.setView(layout);

			otherDialog = builder.create();
			otherDialog.show();

			hiddentext.requestFocus();

			// Passing the child back through the transport message lets the pop-up load into it;
			// returning true tells WebView that a window was created.
			WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
			trans.setWebView(childView);
			resultMsg.sendToTarget();
			progressDialog.show();
			return true;

		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// This applies to whichever view reports progress, so the main view and a pop-up each
			// stay hidden until fully loaded.
			if (progress >= 100) {
				view.setVisibility(View.VISIBLE);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			} else {
				view.setVisibility(View.GONE);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}	
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			childView = null;
			otherDialog.dismiss();
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();
		}
	}
}
