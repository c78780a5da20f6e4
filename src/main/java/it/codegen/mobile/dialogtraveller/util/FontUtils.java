package it.codegen.mobile.dialogtraveller.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives every TextView under a view (buttons and edit fields included) the app's font, keeping
 * the style the view has. A view tagged "condensed" gets the condensed face, one tagged "bold"
 * the bold style. The fonts are read from the assets once.
 */
public class FontUtils {

	private static Typeface regular, condensed;

	public static void setCustomFont(View view, AssetManager assets) {
		if (regular == null) {
			regular = Typeface.createFromAsset(assets, "fonts/DejaVuSans.ttf");
			condensed = Typeface.createFromAsset(assets, "fonts/DejaVuSansCondensed.ttf");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setCustomFont(group.getChildAt(i), assets);
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			int style = text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle();
			if ("bold".equals(text.getTag()))
				style = Typeface.BOLD;
			text.setTypeface("condensed".equals(text.getTag()) ? condensed : regular, style);
		}
	}
}
