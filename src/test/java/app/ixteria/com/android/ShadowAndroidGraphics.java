package app.ixteria.com.android;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no EGL: this stands in for the GPU's GL ES 2 check so the launcher starts.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

    @Implementation
    protected boolean checkGL20() {
        // Always reports GL ES 2 support, so startup gets past the check.
        return true;
    }
}
