package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls sideways when it is too long, without needing focus.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TruncateAt.MARQUEE);
	}

	// The marquee only runs in a focused TextView.
	@Override
	public boolean isFocused() {
		return true;
	}
}
