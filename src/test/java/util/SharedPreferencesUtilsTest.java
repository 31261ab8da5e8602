/*
 * Round-trips a String, Integer, Boolean, Float and Long through SharedPreferencesUtils and checks
 * that an absent key returns the given default.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {

    @Test
    public void storesEachSupportedTypeAndFallsBackToTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Object[] values = {"app", 7, true, 1.5f, 9L};
        Object[] defaults = {"", 0, false, 0f, 0L};
        // Each type uses its own key, so reading missingN proves that the default comes back
        // unchanged.
        for (int i = 0; i < values.length; i++) {
            SharedPreferencesUtils.setParam(context, "key" + i, values[i]);
            assertEquals(values[i], SharedPreferencesUtils.getParam(context, "key" + i, defaults[i]));
            assertEquals(defaults[i], SharedPreferencesUtils.getParam(context, "missing" + i, defaults[i]));
        }
        // A Double default gets null even for a stored key, so the value type is picked from the
        // default's type, not from the stored value.
        assertNull(SharedPreferencesUtils.getParam(context, "key0", 1.0d));
    }
}
