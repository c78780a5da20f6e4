/*
 * Shows an overlay item's title, optional image and HTML snippet inside a balloon whose content
 * width is capped. The constructor wraps a width-limited LinearLayout in this frame and calls
 * setupView, which inflates the balloon layout into it and caches the title, snippet and image
 * views. setData then fills those cached views from an item, so it depends on setupView having run
 * first.
 */
package it.codegen.mobile.mapviewballoons;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private LinearLayout layout;
	private TextView title;
	private TextView snippet;
	private RemoteImageView  imageView;
	
	/* Linear layout whose width never exceeds MAX_WIDTH_DP */
	private class LimitLinearLayout extends LinearLayout {
		private static final int MAX_WIDTH_DP = 280;
		/**
		 * Display density that converts MAX_WIDTH_DP to pixels; at density 1.5 the cap is
		 * (int)(280 * 1.5 + 0.5) = 420 px.
		 */
		final float SCALE = getContext().getResources().getDisplayMetrics().density;


		public LimitLinearLayout(Context context) {
			super(context);
		}

		public LimitLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
			int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
			int maxWidth = (int) ((MAX_WIDTH_DP * SCALE) + 0.5f);

			int width = Math.min(specWidthSize, maxWidth);

			// The parent's measure mode is kept and only the size is clamped, so an 800 px EXACTLY
			// spec becomes 420 px EXACTLY at density 1.5.
			int widthSpec = MeasureSpec.makeMeasureSpec(width, specWidthMode);
			super.onMeasure(widthSpec, heightMeasureSpec);
		}
	};
	
	
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);

		// Pad the bottom of the balloon view by the given offset.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LimitLinearLayout(context);
		layout.setVisibility(VISIBLE);

		setupView(context, layout);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}

	protected void setupView(Context context, final ViewGroup parent) {
		/* This is where a balloon specific layout can be inflated */
		// Inflate the balloon layout into the parent
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent attaches the inflated layout to it and returns the parent, so the lookups
		// below search the whole balloon.
		View v = mInflater.inflate(R.layout.balloon_overlay_c, parent);
						
	
		
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
		imageView = (RemoteImageView) v.findViewById(R.id.baloon_item_image);

	}

	public void setData(Item item) {
		layout.setVisibility(VISIBLE);

		setBalloonData(item, layout);
	}

	protected void setBalloonData(Item item, ViewGroup parent) {
	
		// A title of the form "text|image" carries an image reference after the separator
		if (item.getTitle() != null) {
            // The pipe is escaped because split takes a regex; "Cafe | pic.png" gives title "Cafe"
            // and image "pic.png", while "a|b|c" yields three parts and shows the raw title with
            // no image.
            String[] result = item.getTitle().split("\\|");
            if (result.length==2) {
                title.setText(result[0].trim());
                imageView.setImageDrawable(result[1].trim());
                imageView.setVisibility(VISIBLE);
            } else {
                title.setText(item.getTitle());
                imageView.setVisibility(View.GONE);
            }
			title.setVisibility(VISIBLE);
		} else {
			// Text is cleared so a reused balloon does not keep the previous item's title.
			title.setText("");
			title.setVisibility(GONE);
            imageView.setVisibility(GONE);
		}
		
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			// The snippet is parsed as HTML, so markup in it is rendered rather than shown
			// literally.
			snippet.setText(Html.fromHtml(item.getSnippet()));
		} else {
			snippet.setText("");
			snippet.setVisibility(GONE);
		}
	}
}
