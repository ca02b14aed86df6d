/*
 * Declares the single native callback that carries an integer and a string.
 */
package com.cynovio.golddigger;

public class jniHelper {
	public static native void JavaReturnCode(int command, String msg);
}
