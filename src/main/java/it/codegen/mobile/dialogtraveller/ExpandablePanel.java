package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A vertical panel whose content is cut to the collapsed height until its handle is tapped. The
 * handle is the Button child, the content the other child. A handle tap expands the content to
 * its full height, or collapses it again, and tells the listener. Content no taller than the
 * collapsed height is shown whole and the handle is hidden; a collapsed height of 0 means no limit.
 */
public class ExpandablePanel extends LinearLayout {

	private int collapsedHeight = 0;
	private boolean expanded = false;
	private OnExpandListener listener;
	private View handle;
	private View content;

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (handle == null && child instanceof Button) {
				handle = child;
			} else if (content == null) {
				content = child;
			}
		}
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				requestLayout();
				if (listener != null) {
					if (expanded) {
						listener.onExpand(handle, content);
					} else {
						listener.onCollapse(handle, content);
					}
				}
			}
		});
	}

	public void setCollapsedHeight(int collapsedHeight) {
		this.collapsedHeight = collapsedHeight;
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		content.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		boolean tooTall = collapsedHeight > 0 && content.getMeasuredHeight() > collapsedHeight;
		handle.setVisibility(tooTall ? VISIBLE : GONE);
		if (tooTall && !expanded) {
			content.getLayoutParams().height = collapsedHeight;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public interface OnExpandListener {

		void onExpand(View handle, View content);

		void onCollapse(View handle, View content);
	}
}
