/*
 * A node in a tree of files and folders that also records sync state. Children are kept in a map
 * with string keys, and each child keeps a back-reference to its parent.
 */
package com.misatix.android.get2clouds;

import java.util.HashMap;

public class CFSEntry
{
	public enum State
	{
		Uptodate,
		NeedsUpload,
		Uploading,
		NeedsDownload,
		Downloading,
		NeedsDelete,
		Deleting,
		Conflict,
		Unknown
	}

	public boolean selected;
	public String name;
	public HashMap<String, CFSEntry> children;
	public CFSEntry parent;
	public int attributes;
	public boolean isDirectory() {
		// Bit 0x10 of attributes marks a directory. For example, attributes 0x30 gives true and
		// 0x20 gives false.
		return (this.attributes & 0x00000010) != 0;
	}

	public int timestamp;
	public int systemTimestamp;
	public long uncompsize;
	public long compsize;

	/**
	 * New entries report Unknown until a sync state is assigned.
	 */
	public State state = State.Unknown;

	public String path;

	public boolean modified;
	public boolean transfer_finished;
}
