/*
 * Declares one callback, execInBatch, which takes no arguments and returns nothing.
 */
package com.fentarel.android.orm;

public interface BatchClass 
{
	public abstract void execInBatch();

}
