/*
 * Drives HuaweiAccountModule through the instance held by the running MainActivity's React
 * context. Each call resolves into a PromiseImpl that the test then inspects. The device maker is
 * set with ShadowBuild, and the Huawei ID package is installed through the shadow package manager.
 * The sign-in screen is answered by taking the started activity-for-result and feeding a result
 * back to MainActivity. A fresh activity is built before each test and closed after it.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.service.AccountAuthService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

/** HuaweiAccount as JavaScript calls it; the test plays the Huawei ID app's sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiAccountModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private HuaweiAccountModule module;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The module is looked up by its registered name, HuaweiAccount.
        module = (HuaweiAccountModule) controller.get().getReactActivityDelegate().getCurrentReactContext()
                .getNativeModule("HuaweiAccount");
    }

    @After
    public void closeApp() {
        // close() takes the activity through its remaining lifecycle steps, so nothing from one
        // test's activity is left for the next.
        controller.close();
    }

    private void installHuaweiId() {
        PackageInfo hwid = new PackageInfo();
        // Only the package name is set; the availability check needs nothing more than the package
        // being present.
        hwid.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hwid);
    }

    private boolean available() {
        PromiseImpl promise = new PromiseImpl();
        module.isAvailable(promise);
        // isAvailable must settle the promise with a Boolean before it returns, or the cast fails.
        return (Boolean) promise.getValue();
    }

    private PromiseImpl authorize() {
        PromiseImpl promise = new PromiseImpl();
        module.authorize(promise);
        // Idling lets the module's main-thread work start the sign-in activity before the test
        // answers it.
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    /** The sign-in screen the module started, answered with the given result. */
    private void answer(int resultCode, Intent data) {
        Activity activity = controller.get();
        // Takes the next started-for-result intent, which must carry the sign-in action.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountAuthService.ACTION_SIGN_IN, started.intent.getAction());
        // The result goes back to MainActivity with the request code of the intent that started
        // the sign-in.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void availabilityFollowsMakerAndInstalledAccountApp() {
        // Both conditions are needed. HUAWEI without the app gives false and with it gives true;
        // Xiaomi with the app gives false again.
        ShadowBuild.setManufacturer("HUAWEI");
        assertFalse(available());
        installHuaweiId();
        assertEquals(true, available());
        ShadowBuild.setManufacturer("Xiaomi");
        assertFalse(available());
    }

    @Test
    public void signInResultResolvesCodeOrEmptyOnCancelAndRejectsOtherwise() {
        ShadowBuild.setManufacturer("HUAWEI");
        installHuaweiId();

        PromiseImpl first = authorize();
        PromiseImpl second = authorize();
        // A second authorize while the first is pending is rejected at once with HUAWEI_BUSY, and
        // the first one still resolves afterwards.
        assertEquals("HUAWEI_BUSY", second.getCode());
        answer(Activity.RESULT_OK, new Intent().putExtra(AccountAuthManager.EXTRA_AUTHORIZATION_CODE, "hw-code"));
        assertEquals("hw-code", first.getValue());

        PromiseImpl cancelled = authorize();
        answer(Activity.RESULT_CANCELED, null);
        // A cancel resolves with an empty string rather than rejecting.
        assertEquals("", cancelled.getValue());

        // A result with no data is a failed sign-in.
        PromiseImpl noData = authorize();
        answer(Activity.RESULT_OK, null);
        assertEquals("HUAWEI_AUTH_FAILED", noData.getCode());

        // A rotation keeps the activity, so the pending sign-in still resolves with its code.
        PromiseImpl rotated = authorize();
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        answer(Activity.RESULT_OK, new Intent().putExtra(AccountAuthManager.EXTRA_AUTHORIZATION_CODE, "hw-code-2"));
        assertEquals("hw-code-2", rotated.getValue());

        PromiseImpl pending = authorize();
        // The promise stays open until a result arrives or the activity is torn down.
        assertFalse(pending.isSettled());
        controller.pause().stop().destroy();
        // Destroying the activity while the sign-in is pending rejects it with HUAWEI_AUTH_FAILED.
        assertEquals("HUAWEI_AUTH_FAILED", pending.getCode());
    }
}
