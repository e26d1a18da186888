/*
 * Reports how much of an HTTP entity has been written, as a percentage, while the wrapped entity
 * streams its content. writeTo wraps the target stream in ProgressFilterOutputStream. That stream
 * forwards each write to the real stream, adds the byte count to a running total, then calls the
 * callback with that total divided by the entity's content length.
 */
package com.quavilio.commons.http.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

	private final ProgressCallback progressCallback;

	public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
		super(entity);

		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// A stream that is already a progress stream is passed on as is, so nested wrappers don't
		// count the same bytes twice.
		this.wrappedEntity.writeTo((out instanceof ProgressFilterOutputStream) ? out
				: new ProgressFilterOutputStream(out, this.progressCallback, getContentLength()));
	}

	public interface ProgressCallback {

		void onProgress(float progress);

	}

	static class ProgressFilterOutputStream extends FilterOutputStream {

		private final ProgressCallback progressCallback;
		private long                   totalBytes;
		private long                   transferred;

		ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback, long contentLength) {
			super(out);

			this.progressCallback = progressCallback;
			this.transferred = 0;
			this.totalBytes = contentLength;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			transferred += len;

			progressCallback.onProgress(getCurrentProgress());
		}

		public void write(final int b) throws IOException {
			out.write(b);
			transferred++;

			progressCallback.onProgress(getCurrentProgress());
		}

		private float getCurrentProgress() {
			// Float division keeps the fraction: 512 of 2048 bytes gives 0.25, times 100 is 25.0.
			return ((float)transferred / totalBytes) * 100;
		}
	}
}
