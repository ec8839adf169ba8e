/*
 * Checks two round-trip stores reached through the a_2.a overloads: one keyed by a
 * SharedPreferences name and key on the application, one keyed by a JSON file path and a tag. Each
 * test writes values and reads them back, checks that the raw persisted text does not hold the
 * plain value, and checks that an empty key or tag reads as null.
 */
package com.prinemex.floatingclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.alipay.apmobilesecuritysdk.f.a_2;

import files.FileStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EncryptedStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void valueStoredInPrefsComesBackAndIsNotPlain() {
        Application app = RuntimeEnvironment.getApplication();
        a_2.a(app, "secure", "token", "s3cret value");
        assertEquals("s3cret value", a_2.a(app, "secure", "token"));
        // Reads the raw preference directly, not through a_2.a, so the check sees exactly what was
        // persisted; a missing entry would come back as "" here.
        assertFalse(app.getSharedPreferences("secure", 0).getString("token", "").contains("s3cret"));
        assertNull(a_2.a(app, "secure", ""));
    }

    @Test
    public void valuesStoredInJsonFileComeBackPerTag() throws Exception {
        // The store subdirectory does not exist yet in the fresh temporary folder, so the writes
        // are expected to work even though the parent directory is absent.
        String file = new File(folder.getRoot(), "store/values.json").getPath();
        a_2.a(file, "first", "one");
        a_2.a(file, "second", "two");
        // A write under an empty tag is expected to be dropped; the length check below counts only
        // the two named tags.
        a_2.a(file, "", "ignored");
        assertEquals("one", a_2.a(file, "first"));
        assertEquals("two", a_2.a(file, "second"));
        assertNull(a_2.a(file, ""));
        assertFalse(FileStore.read(file).contains("one"));
        // The file must parse as one JSON object with one member per stored tag, here two.
        assertEquals(2, new JSONObject(FileStore.read(file)).length());
    }
}
