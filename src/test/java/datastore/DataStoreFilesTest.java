/*
 * Checks that DataStoreFiles.getDataStoreFile places a named file in a datastore folder inside the
 * app's files directory.
 */
package datastore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreFilesTest {
    @Test
    public void fileLiesInTheAppsDataStoreFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // With Robolectric's application, "settings.pb" resolves to
        // filesDir/datastore/settings.pb.
        assertEquals(new File(context.getFilesDir(), "datastore/settings.pb"),
                DataStoreFiles.getDataStoreFile(context, "settings.pb"));
    }
}
