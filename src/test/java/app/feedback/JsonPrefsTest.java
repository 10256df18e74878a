/*
 * Checks JsonPrefs against real SharedPreferences supplied by Robolectric. Values are stored as
 * JSON text and read back as typed lists or maps.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonPrefsTest {

    @Test
    public void listsAndMapsRoundTripAndBadJsonGivesNull() {
        // Robolectric provides the application, and mode 0 is a private preferences file.
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", 0);
        prefs.edit().putString("dirs", JsonPrefs.toJson(Arrays.asList("/a", "/b")))
                .putString("map", JsonPrefs.toJson(Map.of("k", 2)))
                .putString("bad", "[1,").commit();

        List<String> dirs = JsonPrefs.getList(prefs, "dirs", new TypeToken<List<String>>() {}.getType());
        assertEquals(Arrays.asList("/a", "/b"), dirs);
        Map<String, Integer> map = JsonPrefs.getMap(prefs, "map", new TypeToken<Map<String, Integer>>() {}.getType());
        assertEquals(Integer.valueOf(2), map.get("k"));
        assertNull(JsonPrefs.getList(prefs, "bad", new TypeToken<List<String>>() {}.getType()));
        // A key that was never stored is expected to give null as well.
        assertNull(JsonPrefs.getList(prefs, "missing", new TypeToken<List<String>>() {}.getType()));
        // Null is expected to serialize to the four-letter text "null", not to a Java null.
        assertEquals("null", JsonPrefs.toJson(null));
    }
}
