/*
 * A checkbox preference whose long click offers to delete the profile image. After confirmation it
 * removes the image file named in cached preferences, clears that name, passes null to
 * XMPPTransfer.sendMyProfileImageToNOS on a background thread, and resets the preference to the
 * default icon, unchecked. MessSettingsActivity.mIsSecondaryProfile picks which key is read and
 * cleared: "ProfileImageAdd" or "ProfileImage".
 */
package com.misatix.android.get2clouds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class ExtCheckBoxPreference extends CheckBoxPreference implements View.OnLongClickListener
{
    /**
     * Kept from the constructor because the dialog builder in onLongClick needs a Context.
     */
    public Context mContext;

    public ExtCheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
   }

    @Override
    public boolean onLongClick(View view)
    {
        AlertDialog dlg = new AlertDialog.Builder(mContext).
            setTitle(R.string.delete).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                    String imagePath;
                    if(MessSettingsActivity.mIsSecondaryProfile)
                        imagePath = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
                    else
                        imagePath = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
                    // The stored name is relative to the app's files directory. The name is
                    // cleared only when the file existed and was deleted, so a failed delete
                    // leaves it in place.
                    if(imagePath.length() > 0)
                    {
                        String imageFixPath = App.getContext().getFilesDir().getPath() + File.separator + imagePath;
                        File mediaFile = new File(imageFixPath);
                        if(mediaFile.exists())
                            if(mediaFile.delete())
                            {
                                if(MessSettingsActivity.mIsSecondaryProfile)
                                    XMPPTransfer.putSharedPreferencesString_Cached("ProfileImageAdd", "");
                                else
                                    XMPPTransfer.putSharedPreferencesString_Cached("ProfileImage", "");
                            }
                    }
                    // Runs whether or not a file was deleted. The icon and checkbox are reset
                    // right away without waiting for this thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            XMPPTransfer.sendMyProfileImageToNOS(null, MessSettingsActivity.mIsSecondaryProfile);
                        }
                    }).start();
                    ExtCheckBoxPreference.this.setIcon(R.drawable.user_profile);
                    ExtCheckBoxPreference.this.setChecked(false);
                }
            }).
            setNegativeButton(android.R.string.no, null).create();

        dlg.show();
        App.fixDlgStyle(dlg);
        // Returning true marks the long click as consumed.
        return true;
    }
}
