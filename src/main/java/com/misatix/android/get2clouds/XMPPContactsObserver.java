/*
 * Watches the system contacts table and, after filtering out the app's own recent writes and rapid
 * bursts of changes, starts copying all system contacts into the app's contact store. The observer
 * registers itself in its constructor with no handler, and tryUpdate can also be called directly.
 */
package com.misatix.android.get2clouds;

import android.database.ContentObserver;
import android.provider.ContactsContract;

public class XMPPContactsObserver extends ContentObserver {
	public static long threshold_time = 250;

	public XMPPContactsObserver() {
		super(null);

		App.getContext().getContentResolver().registerContentObserver
			(ContactsContract.Contacts.CONTENT_URI, false, this);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		// Changes that arrive within 3 seconds of the app's own contact edit are ignored.
		if(App.XMPPGlobals.mContactsSelfChangedTime + 3000 > System.currentTimeMillis()) return;
		long Now=System.currentTimeMillis();
		if(Now-App.mLastExternSystemContactChange<threshold_time) return;//ignore changes coming within threshold_time of the last one
		else App.mLastExternSystemContactChange=Now;
		
		tryUpdate();
	}

	public static void tryUpdate() {
		// Runs only when no insert thread is active and the latest outside change is not older
		// than the start of the last contact search; if the contact picker is showing, it switches
		// to the sync animation first.
		if(App.mInsertSystemContactsThreadCount < 1 && App.mLastExternSystemContactChange >= App.mLastSystemContactFindStart) {
			if(App.getCurrentActivity().startsWith("ContactPicker")) {
				ContactPickerActivity.syncAnimMode = 1;
				if(ContactPickerActivity.contactPickerIsActive) ContactPickerActivity.updateAnimOnly();
			}

			XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(false);
		}
	}
}
