package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;



import com.facebook.react.bridge.ReactApplicationContext;
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartShowsSplashSetsFactoryAndRegistersModules() {
        // The launch intent comes from the merged manifest; if no launcher activity were declared
        // it would be null and the next line would throw rather than fail an assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so everything
        // asserted below must already exist after the first resume; the try block closes the
        // controller when the checks end.
        try (ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity activity = controller.get();
            // Only the most recent dialog is inspected, so the splash must be the last dialog
            // shown during setup.
            Dialog splash = ShadowDialog.getLatestDialog();
            assertTrue(splash.isShowing());
            assertNotNull(splash.findViewById(R.id.logo));
            assertTrue(activity.getSupportFragmentManager().getFragmentFactory() instanceof RNScreensFragmentFactory);

            // The React context must already be created once setup returns; a null here ends the
            // test with a NullPointerException.
            ReactApplicationContext react = activity.getReactActivityDelegate().getCurrentReactContext();
            assertSame(activity, react.getCurrentActivity());
            assertTrue(react.getNativeModule("WidgetUpdater") instanceof WidgetUpdaterModule);
            assertTrue(react.getNativeModule("WeChatModule") instanceof WeChatModule);
            assertTrue(react.getNativeModule("HuaweiAccount") instanceof HuaweiAccountModule);
        }
    }

    @Test
    public void recordDetailDeepLinkResolvesToMainActivity() {
        // The JSON payload is URI-encoded so its braces and quotes survive as one query parameter,
        // and setPackage limits resolution to this app's own activities.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("feedmonitor://recorddetail/feed?payload=" + Uri.encode("{\"side\":0}")))
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    }
}
