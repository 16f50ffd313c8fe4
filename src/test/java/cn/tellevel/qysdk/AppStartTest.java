/*
 * Checks that the Application Robolectric creates from the manifest starts the SDK. The SDK must
 * hold that Application as both its application and its context, and storage must report a first
 * init. The manager's private adapter list, read by reflection, must hold the default activity
 * adapter ahead of the union one. Channel lookup gives the union adapter for "union" and falls
 * back to the default adapter for an empty name.
 */
package cn.tellevel.qysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.tellevel.qysdk.adapter.DefActivityAdapter;
import cn.tellevel.qysdk.adapter.DefIQYChannelAdapter;
import cn.tellevel.qysdk.storage.QyStorage;
import cn.tellevel.union.plugin.UnionActivityAdapter;
import cn.tellevel.union.plugin.UnionChannelAdapter;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends SdkTestBase {

    @Test
    public void applicationFromManifestStartsSdkWithDefaultAndUnionPlugins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QuYouSdkApplication);
        assertSame(app, QuYouSdk.getInstance().getApplication());
        assertSame(app, QuYouSdk.getInstance().getContext().getApplicationContext());
        assertTrue(QyStorage.isFirstInit());

        Field field = QuYouSdkManager.class.getDeclaredField("iqyActivityAdapters");
        field.setAccessible(true);
        List<?> adapters = (List<?>) field.get(QuYouSdkManager.getInstance());
        // Exactly two entries, in this order; a third registration or a swapped order fails here.
        assertEquals(2, adapters.size());
        assertTrue(adapters.get(0) instanceof DefActivityAdapter);
        assertTrue(adapters.get(1) instanceof UnionActivityAdapter);
        assertTrue(QuYouSdkManager.getInstance().getChannelAdapter("union") instanceof UnionChannelAdapter);
        assertTrue(QuYouSdkManager.getInstance().getChannelAdapter("") instanceof DefIQYChannelAdapter);
    }
}
