/*
 * Exposes a fixed-length window of another stream. The constructor skips to the window's start.
 * After that, every read, skip and available call is capped by the number of bytes left, so
 * callers see end of stream after length bytes even though the base stream goes on.
 */
package com.fentarel.android.trfs;

import java.io.IOException;
import java.io.InputStream;

class LengthInputStream extends InputStream {
	private InputStream baseStream;
	private int remaining;
	private int markedRemaining;
	private int offset;

	public LengthInputStream(InputStream baseStream, int offset, int length) throws IOException {
		this.baseStream = baseStream;
		this.remaining = length;
		this.offset = offset;
		// A short skip means the window's start cannot be reached, so construction fails instead
		// of reading from the wrong place.
		if (this.baseStream.skip(this.offset) != this.offset) {
			throw new IOException("Underlying file does not allow us to seek to the start of stream");
		}
	}

	@Override
	public int available() throws IOException {
		// Reports the bytes left in the window, not what the base stream can deliver without
		// blocking.
		return remaining;
	}


	@Override
	public int read() throws IOException {
		if (remaining == 0) {
			return -1;
		}
		int value = baseStream.read();
		// Reaching the end of the base stream also ends the window.
		remaining = value == -1 ? 0 : remaining - 1;
		return value;
	}


	@Override
	public void close() throws IOException {
		remaining = 0;
		baseStream.close();
		// After close, reads return -1 because remaining is 0, while calls that reach the base
		// stream throw NullPointerException.
		baseStream = null;
	}


	@Override
	public synchronized void mark(int readLimit) {
		// The window count is saved alongside the base mark so reset restores both together.
		markedRemaining = remaining;
		baseStream.mark(readLimit);
	}


	@Override
	public boolean markSupported() {
		return baseStream.markSupported();
	}


	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int bytesRead = -1;
		if (remaining == 0) {
			bytesRead = -1;
		} else {
			// Caps the request at the window: asking for 4096 bytes with 10 left reads at most 10.
			int realLen = length > remaining ? remaining : length;
			bytesRead = baseStream.read(buffer, offset, realLen);
			remaining = bytesRead == -1 ? 0 : remaining - bytesRead;
		}
		return bytesRead;
	}


	@Override
	public synchronized void reset() throws IOException {
		baseStream.reset();
		remaining = markedRemaining;
	}



	@Override
	public long skip(long bytes) throws IOException {
		// Skips are clamped the same way, and remaining drops only by what the base stream
		// actually skipped.
		long realBytes = bytes > remaining ? remaining : bytes;
		long bytesSkipped = baseStream.skip(realBytes);
		remaining -= bytesSkipped;
		return bytesSkipped;
	}
}
