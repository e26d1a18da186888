/*
 * Image view for one featured item, sized to half the usable screen width at a fixed
 * width-to-height ratio so that two fit side by side. The constructor computes the size from the
 * display metrics and the layout margins. loadImage then asks the ImageFetcher to fill the view,
 * and getLink gives back the item's link. setImageFetcher must be called before loadImage, or no
 * image loads.
 */
package com.lorrato.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrato.R;
import com.lorrato.model.BTVFeatured;
import com.quavilio.commons.image.ImageFetcher;
import com.quavilio.commons.image.ImageWorker;

public class LorraToImageView extends ImageView {

	private BTVFeatured item;
	
	private float aspectRatio = 3.35f;
	
	private int width;
	
	private int height;
	
	private ImageFetcher imageFetcher;

	public LorraToImageView(Context context, Boolean addMargin) {
		super(context);

		setScaleType(ImageView.ScaleType.CENTER_CROP);
		setBackgroundResource(R.drawable.no_image);
		DisplayMetrics metrics = new DisplayMetrics();
		((ActionBarActivity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Subtracts both horizontal margins and the gap between the two images, then halves. For
		// example, a 1080 px screen with 32 px margins and a 16 px gap gives (1080-64-16)/2 = 500
		// px wide and round(500/3.35) = 149 px high.
		width = (metrics.widthPixels - (2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin))
						- getResources().getDimensionPixelSize(R.dimen.slideshow_margin)) / 2;
		height = Math.round(width / aspectRatio);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		// When true, adds a left margin equal to the slideshow gap, the same gap subtracted in the
		// width calculation. A null Boolean here throws on unboxing.
		if (addMargin) {
			lp.setMargins(getResources().getDimensionPixelSize(R.dimen.slideshow_margin), 0, 0, 0);
		}
			
		setLayoutParams(lp);
	}
	
	public void loadImage(BTVFeatured item) {
		
		this.item = item;

		if (this.item != null && imageFetcher != null) {
			imageFetcher.loadImage(this.item.getImageUrl(), this);
			// The listener is set after the load is requested. It puts the drawable on whichever
			// view the fetcher reports.
			imageFetcher.setOnImageLoadedListener(new ImageWorker.OnImageLoadedListener() {
				@Override
				public void onImageLoadedListener(ImageView imageView, final BitmapDrawable value) {
					imageView.setImageDrawable(value);
				}
			});
		}
		
	}
	
	public String getLink() {
		return item != null ? item.getLink() : null;
	}

	public int getThumbWidth() {
		return width;
	}

	public int getThumbHeight() {
		return height;
	}

	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

}
