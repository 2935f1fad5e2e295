/*
 * Shadow for SearchManager that builds SearchableInfo from the manifest. It looks up the
 * activity's meta-data, takes the XML resource id under android.app.searchable, and parses that
 * XML through SearchableInfo's static getActivityMetaData, called by reflection. Activities
 * without that entry, and components the package manager does not know, get null.
 */
package la.droid.qr;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Robolectric's search manager knows no searchable activity: this one reads an activity's
 * searchable meta-data from the manifest, as the system does.
 */
@Implements(SearchManager.class)
public class ShadowManifestSearchManager extends ShadowSearchManager {

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            // A missing bundle and a missing key both give 0, which is never a valid resource id
            // and is taken to mean not searchable.
            int searchable = info.metaData == null ? 0 : info.metaData.getInt("android.app.searchable");
            if (searchable == 0) {
                return null;
            }
            // The parser is reached by reflection because getActivityMetaData is not in the public
            // SDK.
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app),
                    ClassParameter.from(XmlPullParser.class,
                            app.getResources().getXml(searchable)),
                    ClassParameter.from(ComponentName.class, component));
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component is treated like one with no searchable meta-data.
            return null;
        }
    }
}
