package it.codegen.mobile.mapviewballoons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows the image at a URL: the placeholder at once, the downloaded image when
 * it arrives (off the UI thread). The placeholder stays when the download fails.
 */
public class RemoteImageView extends ImageView {

	private String url;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageDrawable(final String url) {
		this.url = url;
		setImageResource(R.drawable.no_image_icon);
		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				post(new Runnable() {
					public void run() {
						// A balloon reused for another item meanwhile keeps that item's image.
						if (loaded != null && url.equals(RemoteImageView.this.url)) {
							setImageBitmap(loaded);
						}
					}
				});
			}
		}).start();
	}
}
