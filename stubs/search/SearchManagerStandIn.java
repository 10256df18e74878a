/*
 * Stand-in for the platform's search registry (a Robolectric shadow of SearchManager, whose own
 * shadow knows no searchable activity): getSearchableInfo reads the activity's
 * "android.app.searchable" meta-data from the manifest, as the system does, so a SearchView asks
 * the suggestion provider and launches searches. With it, PlatformFilter lets a suggestion list
 * filter as on a device, on the Filter's own thread with the result posted to the main thread
 * (Robolectric's own Filter shadow filters at once, inside the text change). Use them with
 * @Config(shadows = {SearchManagerStandIn.class, SearchManagerStandIn.PlatformFilter.class}).
 */
package search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.Filter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

@Implements(SearchManager.class)
public class SearchManagerStandIn {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
            if (xml == null) return null;
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            try {
                return (SearchableInfo) read.invoke(null, context, xml, component);
            } finally {
                xml.close();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Takes the place of Robolectric's Filter shadow, so the platform's own Filter code runs. */
    @Implements(Filter.class)
    public static class PlatformFilter {
    }
}
