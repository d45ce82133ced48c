/*
 * A plain data holder for one chat or group conversation row. It is filled entirely through its
 * constructor and then read through public fields.
 */
package com.misatix.android.get2clouds;

import android.net.Uri;
import android.text.Spannable;

public class ChatGroup {
	public String displayName;
	public String partnerId;
	public Uri lastNote;
	public Spannable subtitle;
	public Uri contactPic;
	public int unseenCount;
	public boolean partnerBlocked;
	public boolean isGroup;
	public long lastTime;

	/**
	 * Copies each argument into the field of the same name without checks, so null values are
	 * stored as given.
	 */
	public ChatGroup(String displayName, String partnerId, Uri lastNote, Spannable subtitle, Uri contactPic,
			int unseenCount, boolean partnerBlocked, boolean isGroup, long lastTime) {
		this.displayName = displayName;
		this.partnerId = partnerId;
		this.lastNote = lastNote;
		this.subtitle = subtitle;
		this.contactPic = contactPic;
		this.unseenCount = unseenCount;
		this.partnerBlocked = partnerBlocked;
		this.isGroup = isGroup;
		this.lastTime = lastTime;
	}
}
