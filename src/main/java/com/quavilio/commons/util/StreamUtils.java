/*
 * Stream helpers: one reads a whole stream into text in a chosen encoding, UTF-8 by default. The
 * other copies a stream's bytes into a file and reports the running byte count. Neither closes the
 * input stream, so the caller still owns it.
 */
package com.quavilio.commons.util;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtils {

	private static final Logger LOG = LoggerFactory.getLogger(StreamUtils.class);

	private static final int BUFFER_SIZE = 4 * 1024;

	public interface OnAmountDownloadListener {

		/**
		 * @param downloadAmount bytes written so far
		 */
		void onAmountDownload(int downloadAmount);

	}

	public static String readInputStream(InputStream inputStream) {
		return readInputStream(inputStream, Xml.Encoding.UTF_8);
	}

	/**
	 * A read error is logged and the text read until then is returned.
	 */
	public static String readInputStream(InputStream inputStream, Xml.Encoding encoding) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[BUFFER_SIZE];

		try {
			// The charset name comes from StringUtils.encodingToString. A name Java does not
			// support throws an IOException here, and the result is then empty.
			Reader reader = new InputStreamReader(inputStream, StringUtils.encodingToString(encoding));
			int read;
			while ((read = reader.read(buffer)) != -1) {
				text.append(buffer, 0, read);
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}

		return text.toString();
	}

	/**
	 * Copies the stream's bytes into the file as they are, so the encoding does not change them.
	 */
	public static void downloadDataToFile(InputStream inputStream, Xml.Encoding encoding, File file,
			OnAmountDownloadListener listener) {
		byte[] buffer = new byte[BUFFER_SIZE];
		int downloadAmount = 0;

		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
				downloadAmount += read;
				if (listener != null) {
					// Reports the running total, not the chunk size: a 10000-byte stream read in
					// full 4096-byte chunks reports 4096, 8192, then 10000.
					listener.onAmountDownload(downloadAmount);
				}
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		} finally {
			// On a read or write error the file keeps the bytes written so far, and the output
			// stream is still closed.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}
	}

}
