/*
 * Answers a request for a file in the app's private files directory and finishes at once without
 * showing anything. It reads the name from the REQUESTED_FILE extra and resolves it under that
 * directory. It then checks that the resolved path stays inside the directory and, if so, returns
 * a content URI with read permission through the activity result.
 */
package com.misatix.android.get2clouds;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class SharedPrefActivity extends Activity
    {
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        String strRequestedFile = getIntent().getStringExtra("REQUESTED_FILE");

        Intent besMsg = new Intent("com.misatix.android.get2clouds.ACTION_RETURN_FILE");

        // grant read access to the returned file
        besMsg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try
            {
            // Adding requested filename
            besMsg.putExtra("REQUESTED_FILE",strRequestedFile);

            // Adding File reference
            File baseDir = App.getContext().getFilesDir();
            String fullPath = baseDir.getPath() + File.separator + strRequestedFile;
            File imageFile = new File(fullPath);
            // Compares canonical paths, so a name like "../x" or one that goes through a symlink
            // is rejected when it resolves outside the directory.
            if (!isInsideDir(baseDir,imageFile))
                throw new IOException("file outside of files directory");
            Uri imageUri = FileProvider.getUriForFile(this,"com.misatix.android.get2clouds.fileprovider",imageFile);
            besMsg.setData(imageUri);

            setResult(RESULT_OK,besMsg);
            }
        catch (Exception e)
            {
            // On any failure the result still carries the requested name, so the caller can tell
            // which request was cancelled.
            setResult(RESULT_CANCELED,besMsg);
            }

        finish(); // end this activity
        }

    private static boolean isInsideDir(File dir,File file) throws IOException
        {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A trailing separator is needed for the prefix test; without it a sibling such as
        // "files2" would pass as inside "files".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
        }
    }
