/*
 * Wraps a context so SQLite databases opened through it live under the data adapter's data path
 * instead of the app's default database folder.
 */
package com.misatix.android.get2clouds;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class DatabaseContext extends ContextWrapper {
	public DataAdapter dataAdapter;

	public DatabaseContext(Context base, DataAdapter dataAdapter) {
		super(base);
		
		this.dataAdapter = dataAdapter;
	}

	@Override
    public File getDatabasePath(String name)  {
		// The name is joined to the adapter's path, and missing parent directories are created
		// before the path is returned.
		File result = new File(dataAdapter.getDataPath() + File.separator + name);

		// Create the directory if it doesn't exist
		if (!result.getParentFile().exists())
			result.getParentFile().mkdirs();

		return result;
	}

	@Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		try {
			// The mode, cursor factory and error handler are ignored; on any failure the error is
			// logged and null is returned to the caller.
			SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	
			return result;
		}
		catch (Exception e) {
			Log.e("DatabaseContext", "Failed to open database " + name, e);

			return null;
		}
	}
}
