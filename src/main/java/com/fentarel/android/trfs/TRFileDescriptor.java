package com.fentarel.android.trfs;

/**
 * TR file descriptor data structure
 */
public class TRFileDescriptor{

	/**
	 * Byte offset and length of the entry within the .trfs data file, as listed in the TOC.
	 */
	public int offset;
	public int length;
	public String name;
	
}
