/*
 * Reads an InputStream and XORs each byte with the next keystream byte from an LfsrCounter seeded
 * in the constructor, keeping the keystream position equal to the stream position. Skips advance
 * the keystream by the number of bytes skipped, and mark/reset act on the stream and the counter
 * together. It is not an InputStream subclass, so it cannot be passed where one is expected.
 */
package com.fentarel.android.trfs;

import java.io.IOException;
import java.io.InputStream;

public class LfsrStream {
	private LfsrCounter lfsr;
	private InputStream innerStream;

	public LfsrStream(InputStream innerStream, int lfsr0, int lfsr1, int lfsr2) {		
		this.lfsr = new LfsrCounter(lfsr0, lfsr1, lfsr2);
		this.innerStream = innerStream;
	}

    public int available() throws IOException {
		return innerStream.available();
    }

	public void close() throws IOException {
		innerStream.close();
	}

	public synchronized void mark(int readlimit) {
		innerStream.mark(readlimit);
		// The counter is marked together with the stream so a later reset rewinds both to the same
		// byte.
		lfsr.mark();
	}

	public boolean markSupported() {
		return innerStream.markSupported();
	}

	public int read() throws IOException {
		int b = innerStream.read();
		// mask to 0..255 so a decoded byte is never mistaken for end of stream
		return b != -1 ? (b ^ lfsr.next()) & 0xFF : -1;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int read = innerStream.read(b, off, len);

		if (read == -1) {
			read = -1;
		} else {
			// Only the bytes actually read are XORed, so a short read uses up exactly that many
			// keystream bytes.
			lfsr.xor(b, off, read);
		}

		return read;
	}

	public synchronized void reset() throws IOException {
		innerStream.reset();
		lfsr.reset();
	}

	public long skip(long n) throws IOException {
		long skipped = innerStream.skip(n);
		// The keystream is stepped once per skipped byte so later reads stay aligned.
		for (int i = 0; i < (int) skipped; i++) {
			lfsr.next();
		}
		return skipped;
	}	
}
