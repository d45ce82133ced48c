/*
 * Plain holder pairing a name with a byte buffer; both start null.
 */
package com.misatix.android.get2clouds;

public class CloudDirEntry {
	public String name;
	public byte[] buf;

}
