/*
 * Produces a keystream one byte at a time from three shift registers. At each bit, the first
 * register decides which of the other two advances, and the output bit is the low bit of their
 * XOR. next() returns one byte, and xor() applies the same steps to a buffer in place. mark() and
 * reset() snapshot and restore all three registers.
 */
package com.fentarel.android.trfs;

import android.util.Log;

public class LfsrCounter {

	private int lfsr0, lfsr1, lfsr2;
	private int markLfsr0, markLfsr1, markLfsr2;
	
	public LfsrCounter(int lfsr0, int lfsr1, int lfsr2) {
		// The marks start equal to the seed, so calling reset before any mark returns to the
		// beginning.
		this.markLfsr0 = this.lfsr0 = lfsr0;
		this.markLfsr1 = this.lfsr1 = lfsr1;
		this.markLfsr2 = this.lfsr2 = lfsr2;
	}

	public final byte next() {
		int v = 0;

		for (int i = 0; i < 8; ++i) {
			// Each step shifts right and XORs in the fixed mask only when the bit shifted out was
			// 1, since -(x & 1) is either all ones or zero.
			lfsr0 = lfsr0 >>> 1 ^ -(lfsr0 & 1) & 0x40000031;

			if ((lfsr0 & 1) == 1) {
				lfsr1 = lfsr1 >>> 1 ^ -(lfsr1 & 1) & 0xd0000001;
			} else {
				lfsr2 = lfsr2 >>> 1 ^ -(lfsr2 & 1) & 0x80200003;
			}

			// Bits are collected in order into the byte, from its high bit down to its low bit.
			v = (v << 1) | ((lfsr1 ^ lfsr2) & 1);
		}

		return (byte) v;
	}

	public final void xor(byte[] buffer, int offset, int len) {
		while (len-- > 0) {
			int v = 0;

			for (int i = 0; i < 8; ++i) {
				// The same step as next(), inlined per byte; the two must stay identical or xor()
				// and next() would produce different keystreams.
				lfsr0 = lfsr0 >>> 1 ^ -(lfsr0 & 1) & 0x40000031;

				if ((lfsr0 & 1) == 1) {
					lfsr1 = lfsr1 >>> 1 ^ -(lfsr1 & 1) & 0xd0000001;
				} else {
					lfsr2 = lfsr2 >>> 1 ^ -(lfsr2 & 1) & 0x80200003;
				}

				v = (v << 1) | ((lfsr1 ^ lfsr2) & 1);
			}

			buffer[offset++] ^= v;
		}
	}

	public final void mark() {
		markLfsr0 = lfsr0;
		markLfsr1 = lfsr1;
		markLfsr2 = lfsr2;
	}

	public final void reset() {
		lfsr0 = markLfsr0;
		lfsr1 = markLfsr1;
		lfsr2 = markLfsr2;
	}
	
	/**
	 * Runs 325000 next() calls between two debug log lines so the elapsed time can be read from
	 * the log.
	 */
	public void bench()
	{
		Log.d("Fentarel", "---s");
		for (int i = 0; i < 325000; i++)
		{
			next();
		}
		Log.d("Fentarel", "----e");
	}
}
