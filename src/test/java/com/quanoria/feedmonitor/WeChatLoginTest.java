/*
 * Runs the WeChat login path end to end through the app's React native module and the real WeChat
 * SDK, with the test acting as the WeChat app. startApp launches MainActivity and looks up
 * WeChatModule from its React context. The test installs a package signed with the certificate the
 * SDK checks, registers the app, and captures the auth request intent. It then delivers a response
 * intent to WXEntryActivity and reads the event that reaches JavaScript. WeChatModule.api is
 * static, so it is cleared before and after each test to keep registrations from carrying over.
 */
package com.quanoria.feedmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.quanoria.feedmonitor.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.List;
import java.util.Map;

/** WeChat login through the real WeChat SDK; the test plays the WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
    /** The signing certificate the SDK accepts for the WeChat app (from the SDK's own check). */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b"
            + "300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a6865"
            + "6e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e7920"
            + "4c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420"
            + "446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d313130313139313433"
            + "3933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e"
            + "67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f"
            + "6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e7420"
            + "4775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323"
            + "670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e524"
            + "28a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e4"
            + "0cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f"
            + "908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac"
            + "266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3"
            + "e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ReactApplicationContext react;
    private WeChatModule module;

    @Before
    public void startApp() {
        WeChatModule.api = null;
        // setup runs the activity through create, start and resume, which builds the React context
        // the module lives in.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        react = controller.get().getReactActivityDelegate().getCurrentReactContext();
        module = (WeChatModule) react.getNativeModule("WeChatModule");
    }

    @After
    public void closeApp() {
        controller.close();
        WeChatModule.api = null;
    }

    private boolean installed() {
        PromiseImpl promise = new PromiseImpl();
        // The module answers through the promise rather than a return value, and the test reads
        // the resolved value back at once.
        module.isWeChatInstalled(promise);
        return (Boolean) promise.getValue();
    }

    /** What WeChat sends to the app's WXEntryActivity after the user approves the login. */
    private Intent weChatAnswer(SendAuth.Resp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // Kept in one variable because the same version goes into both the version extra and the
        // checksum argument, which must agree.
        int sdkVersion = 638067200;
        // These extras name the sending package and token key that the SDK reads when it decides
        // whether a message into WXEntryActivity comes from WeChat.
        return new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.b.a(null, sdkVersion, "com.tencent.mm"));
    }

    @Test
    public void loginRequestGoesToWeChatAndItsAnswerReachesJavaScript() {
        // Called before registerApp: reported, nothing sent.
        module.sendAuthRequest();
        // Without registerApp the module sends nothing and reports the missing API as a
        // WeChatResponse event.
        assertEquals(List.of(new SimpleImmutableEntry<>("WeChatResponse", "WeChatApiNotInitialized")),
                react.getEmittedEvents());
        assertEquals(false, installed());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The package must carry this exact signature, because the SDK accepts the installed app
        // only when its signing certificate matches.
        weChat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        module.registerApp("wx0123456789abcdef", "https://example.com/app/");
        assertTrue(installed());
        // Drops activities started during setup, so the next started activity is the login
        // request.
        shadowOf(app).clearNextStartedActivities();
        module.sendAuthRequest();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // Rebuilds the request from the intent extras to read the scope and the state the module
        // chose.
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code-1";
        // The response echoes the request's state, as WeChat does, so the module can match the
        // answer to its request.
        resp.state = req.state;
        resp.errCode = 0;
        try (ActivityController<WXEntryActivity> entry =
                Robolectric.buildActivity(WXEntryActivity.class, weChatAnswer(resp)).create()) {
            // WXEntryActivity hands the response on and finishes during onCreate. The controller
            // is closed by try-with-resources.
            assertTrue(entry.get().isFinishing());
        }
        // The event is emitted through the main looper, so it runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<Map.Entry<String, Object>> events = react.getEmittedEvents();
        Map.Entry<String, Object> last = events.get(events.size() - 1);
        assertEquals("WeChatLoginResponse", last.getKey());
        // The state in the event is the module's own request state, "WeChatLogin", echoed back
        // through the response.
        assertEquals(Map.of("code", "auth-code-1", "errCode", 0, "state", "WeChatLogin"),
                ((com.facebook.react.bridge.WritableMap) last.getValue()).toHashMap());
    }
}
