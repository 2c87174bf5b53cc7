/*
 * App-wide static state: the Bluetooth service that HexUploadLib's wrappers call, plus constant
 * flags and a timeout.
 */
package com.lorrozo.commander;

public class Globals {
	public static BluetoothService mBTService = null;
	public static boolean commEcho = false;
	public static final int connectTimeOut = 10000;
	public static final boolean d = false;
	public static final boolean betaVersion = false;
}
