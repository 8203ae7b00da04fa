package datastore;

import android.content.Context;

import java.io.File;

public abstract class DataStoreFiles {

    // Resolves to files/datastore/<fileName> inside the app's internal storage.
    final static public File getDataStoreFile(Context context, String fileName) {
        // Resolves relative to the application context, so any Context passed in yields the same
        // directory.
        return new File(context.getApplicationContext().getFilesDir(), "datastore/" + fileName);
    }
}
