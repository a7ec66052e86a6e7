/*
 * Bridges the WeChat open SDK to React Native. JavaScript calls registerApp to create the shared
 * IWXAPI, sendAuthRequest to start a login, and isWeChatInstalled to check for the app. Login
 * results come back as an in-app broadcast with the WECHAT_RESP action. The receiver set up in the
 * constructor turns that broadcast into a WeChatLoginResponse event for JavaScript. Setup problems
 * are reported as plain string messages on the WeChatResponse event, and registerApp must run
 * before the other two methods because both read the static api field.
 */
package com.quanoria.feedmonitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  private final ReactApplicationContext reactContext;
  /**
   * Static, so one IWXAPI is shared by every module instance; it is set only in registerApp and
   * stays null until then.
   */
  public static IWXAPI api;
  public WeChatModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // Registers this module for activity callbacks; onActivityResult and onNewIntent at the end of
    // the class are those callbacks.
    reactContext.addActivityEventListener(this);
    setupBroadcastReceiver();
  }

  private void setupBroadcastReceiver() {
    IntentFilter filter = new IntentFilter("com.quanoria.feedmonitor.WECHAT_RESP"); // 使用一致的 Action 名称
    BroadcastReceiver weChatReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        WritableMap eventParams = Arguments.createMap();
        eventParams.putString("code", intent.getStringExtra("code"));
        // errCode falls back to -1 when the broadcast carries none, while a missing code or state
        // is put into the map as null.
        eventParams.putInt("errCode", intent.getIntExtra("errCode", -1));
        eventParams.putString("state", intent.getStringExtra("state"));
        // 使用正确的事件名称发送事件到 React Native
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("WeChatLoginResponse", eventParams);
      }
    };
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The platform honours the
    // flag only from Android 13; before that ContextCompat guards the receiver with the signature
    // permission the manifest declares.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
      reactContext.registerReceiver(weChatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      ContextCompat.registerReceiver(reactContext, weChatReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
  }

  @ReactMethod
  public void registerApp(String appId, String universalLink) {
    // Only the first call creates and registers the API. Any later call finds api already set and
    // goes to the else branch, which logs and emits WeChatApiNull.
    if (api == null) {
      api = WXAPIFactory.createWXAPI(reactContext, appId, true);
      boolean result = api.registerApp(appId); // Registers the app with WeChat using the appId.
      Log.d("WeChatModule", "WeChat API registered: " + result);

      if (!result) {
        // Send an event if the app couldn't be registered.
        sendEvent("WeChatResponse", "WeChatRegisterFailed");
      }
    } else {
      Log.e("WeChatModule", "WeChat API is null, cannot register.");
      sendEvent("WeChatResponse", "WeChatApiNull");
    }
  }

  @Override
  public String getName() {
    return "WeChatModule";
  }

  @ReactMethod
  public void sendAuthRequest() {
    // Checked first, so a missing registerApp call is reported as WeChatApiNotInitialized instead
    // of failing on the null field.
    if (WeChatModule.api == null) {
      Log.e("WeChatModule", "WeChat API is not initialized. Call registerApp first.");
      sendEvent("WeChatResponse", "WeChatApiNotInitialized");
      return;
    }

    if (!WeChatModule.api.isWXAppInstalled()) {
      sendEvent("WeChatResponse", "WeChatNotInstalled");
      return;
    }

    // The fixed state string lets JavaScript compare it with the state field that the receiver
    // forwards in WeChatLoginResponse.
    final SendAuth.Req req = new SendAuth.Req();
    req.scope = "snsapi_userinfo";
    req.state = "WeChatLogin";
    WeChatModule.api.sendReq(req);
  }
  @ReactMethod
  public void isWeChatInstalled(Promise promise) {
    // Resolves false both when registerApp has not run and when WeChat is missing, so a false
    // result alone does not tell the two cases apart.
    if (api == null) {
      Log.e("WeChatModule", "WeChat API is not initialized. Call registerApp first.");
      promise.resolve(false);
      return;
    }

    boolean installed = api.isWXAppInstalled();
    Log.d("WeChatModule", "WeChat is installed: " + installed);
    promise.resolve(installed);
  }

  /**
   * Emits a bare string payload, unlike the map that the receiver sends for login responses.
   */
  private void sendEvent(String eventName, String message) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, message);
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
