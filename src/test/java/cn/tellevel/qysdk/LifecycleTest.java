/*
 * Robolectric tests of how QuYouSdk passes Activity lifecycle calls on. The first test wraps each
 * adapter in the manager's private iqyActivityAdapters list in a recording dynamic proxy and
 * checks which adapter sees each call, and in what order. The second test checks the immersive
 * flags and the key listener that onCreate leaves on the decor view. The third test checks that
 * onPause and onResume stop and restart the heartbeat polling that a login starts. Setup and
 * probes come from SdkTestBase, InitTest and LoginExitTest.
 */
package cn.tellevel.qysdk;

import static cn.tellevel.qysdk.InitTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import cn.tellevel.qysdk.adapter.IQYActivityAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends SdkTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void eachLifecycleCallReachesTheDefaultThenTheUnionAdapter() throws Exception {
        // Reads the private list by reflection and swaps its entries in place, so the SDK
        // dispatches through the proxies without any change to its own code; set only works if the
        // list is mutable.
        List<IQYActivityAdapter> adapters = (List<IQYActivityAdapter>) field(QuYouSdkManager.getInstance(), "iqyActivityAdapters");
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < adapters.size(); i++) {
            IQYActivityAdapter real = adapters.get(i);
            adapters.set(i, (IQYActivityAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IQYActivityAdapter.class}, (proxy, method, args) -> {
                        // The log entry joins the real adapter's simple class name and the method
                        // name, for example DefActivityAdapter.onCreate.
                        calls.add(real.getClass().getSimpleName() + "." + method.getName());
                        // Delegating to the real adapter keeps its behaviour, so the lifecycle
                        // calls still take effect while they are recorded.
                        return method.invoke(real, args);
                    }));
        }
        Activity a = newActivity();
        QuYouSdk sdk = QuYouSdk.getInstance();
        sdk.onCreate(a, true);
        sdk.onStart(a);
        sdk.onResume(a);
        sdk.onPause(a);
        sdk.onStop(a);
        sdk.onRestart(a);
        sdk.onNewIntent(new Intent());
        sdk.onActivityResult(a, 1, Activity.RESULT_OK, null);
        sdk.onDestroy(a);

        // Nine calls give eighteen entries, with Def before Union each time, so the assertion also
        // fixes that exactly these two adapters are registered, in this order.
        List<String> expected = new ArrayList<>();
        for (String m : List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart", "onNewIntent",
                "onActivityResult", "onDestroy")) {
            expected.add("DefActivityAdapter." + m);
            expected.add("UnionActivityAdapter." + m);
        }
        assertEquals(expected, calls);
    }

    @Test
    public void onCreateHidesSystemBarsAndSwallowsBack() throws Exception {
        Activity a = newActivity();
        QuYouSdk.getInstance().onCreate(a, true);
        View decor = a.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with the three flags checks only that they are set and leaves any other
        // visibility bits free.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // View has no getter for its key listener, so the test reads it from the internal
        // mListenerInfo holder.
        View.OnKeyListener keys = (View.OnKeyListener) field(field(decor, "mListenerInfo"), "mOnKeyListener");
        // True means the back key is consumed; volume up returns false and is passed on.
        assertTrue(keys.onKey(decor, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(keys.onKey(decor, KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void onPauseStopsAndOnResumeRestartsPolling() throws Exception {
        Activity a = InitTest.initialised(this, InitTest.listen());
        LoginExitTest.login(this, a, "dave");
        // Waiting for the first heartbeat proves polling runs before the pause; the second
        // heartbeat after resume shows that the restarted thread really sends.
        await(() -> server.heartbeatCount() == 1);

        QuYouSdk.getInstance().onPause(a);
        assertFalse(LoginExitTest.polling());
        QuYouSdk.getInstance().onResume(a);
        assertTrue(LoginExitTest.polling());
        await(() -> server.heartbeatCount() == 2);
    }
}
