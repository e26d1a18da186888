/*
 * Fetches an image URL with HttpClientHelper and buffers the whole body in memory. It then decodes
 * it twice: first only the bounds, to choose a power-of-two sample size against the width and
 * height given at construction, then the pixels at that size. A missing stream, a non-200 status
 * or an IOException gives null.
 */
package com.quavilio.commons.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavilio.commons.http.HttpClientHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads images over HTTP and decodes them at about the asked size.
 */
public class ImageFetcher extends ImageWorker {

	private static final Logger LOG = LoggerFactory.getLogger(ImageFetcher.class);

	private int imageWidth;
	private int imageHeight;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context);

		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	protected Bitmap processBitmap(String url) {
		HttpClientHelper httpClientHelper = new HttpClientHelper(new HttpClientHelper.DefaultHttpDataParams(url));
		try {
			InputStream is = httpClientHelper.openStream();
			// No stream or a status other than 200 gives null, and the finally block still shuts
			// the helper down.
			if (is == null || httpClientHelper.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[HttpClientHelper.DefaultHttpDataParams.IO_BUFFER_SIZE];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return decodeSampledBitmap(bytes.toByteArray());
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			return null;
		} finally {
			httpClientHelper.shutdown();
		}
	}

	/**
	 * Halves the image while both sides stay at least the asked size.
	 */
	private Bitmap decodeSampledBitmap(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		// A 1600x1200 image asked at 300x200 goes to 2 (800x600), then 4 (400x300). It stops there
		// because 1600/8 = 200 is under 300, so it decodes near 400x300.
		int inSampleSize = 1;
		// A width or height of zero or less decodes at full size.
		if (imageWidth > 0 && imageHeight > 0) {
			while ((options.outWidth / (inSampleSize * 2)) >= imageWidth
					&& (options.outHeight / (inSampleSize * 2)) >= imageHeight) {
				inSampleSize *= 2;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

}
