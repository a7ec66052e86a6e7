/*
 * React Native module that runs an HMS account sign-in and hands the authorization code back to
 * JavaScript. authorize launches the sign-in activity with a fresh request code and holds on to
 * the promise. onActivityResult then settles that promise by matching the code: it resolves the
 * code, resolves an empty string on cancel, or rejects. Only one sign-in can be pending at a time,
 * and the pending state is changed on the main thread.
 */
package com.quanoria.feedmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public final class HuaweiAccountModule extends ReactContextBaseJavaModule
    implements ActivityEventListener, LifecycleEventListener {
  /**
   * This is the first request code; each attempt takes the next value, so a late result from an
   * earlier attempt cannot match.
   */
  private final int HUAWEI_REQUEST_CODE_START = 41000;

  /**
   * Promise of the sign-in in progress, or null when none is pending.
   */
  private Promise pending;
  private int nextRequestCode = HUAWEI_REQUEST_CODE_START;
  /**
   * Code of the launched sign-in, or -1 when none is pending.
   */
  private int activeRequestCode = -1;

  public HuaweiAccountModule(@NonNull ReactApplicationContext reactContext) {
    super(reactContext);
    // Registers for activity results and host lifecycle events; both listeners are removed again
    // in invalidate.
    reactContext.addActivityEventListener(this);
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  @NonNull
  public String getName() {
    return "HuaweiAccount";
  }

  private boolean supportsHuaweiAccount() {
    // A device qualifies only if it reports the HUAWEI manufacturer and one of the listed packages
    // is installed and enabled.
    if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
      return false;
    }

    final String[] packageNames = {
      "com.huawei.hwid",
      "com.huawei.hwid.tv",
      "com.huawei.hms",
    };
    for (final String packageName : packageNames) {
      try {
        if (getReactApplicationContext().getPackageManager().getApplicationInfo(packageName, 0).enabled) {
          return true;
        }
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }
    return false;
  }

  @ReactMethod
  public void isAvailable(Promise promise) {
    promise.resolve(supportsHuaweiAccount());
  }

  @ReactMethod
  public void authorize(Promise promise) {
    // Runs on the UI thread, so pending and the request code change on the same thread that
    // delivers onActivityResult.
    UiThreadUtil.runOnUiThread(
        () -> {
          // A second call while one is pending is rejected, and the first promise stays pending.
          if (pending != null) {
            promise.reject("HUAWEI_BUSY", "正在进行华为账号登录，请稍候");
            return;
          }
          final Activity activity = getCurrentActivity();
          if (activity == null || activity.isFinishing() || activity.isDestroyed() || !supportsHuaweiAccount()) {
            promise.reject("HUAWEI_UNAVAILABLE", "华为账号登录暂不可用，请使用短信登录");
            return;
          }
          // 请求码需保持在 16 位以内
          if (nextRequestCode > 65534) {
            // Once the counter passes 65534, every later attempt fails until a new module instance
            // is created.
            promise.reject("HUAWEI_UNAVAILABLE", "请重新打开应用后登录");
            return;
          }
          // pending is set before the launch, so a failure below can reject it through
          // rejectPending.
          pending = promise;
          activeRequestCode = nextRequestCode++;
          try {
            // The request asks for id, uid, mobile number and an authorization code, but only the
            // code is read from the result.
            final AccountAuthParams params =
                new AccountAuthParamsHelper()
                    .setId()
                    .setUid()
                    .setMobileNumber()
                    .setAuthorizationCode()
                    .createParams();
            final AccountAuthService service = AccountAuthManager.getService(activity, params);
            activity.startActivityForResult(service.getSignInIntent(), activeRequestCode);
          } catch (Exception error) {
            rejectPending();
          }
        });
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Results with another request code, or arriving when nothing is pending, are ignored.
    if (pending == null || requestCode != activeRequestCode) {
      return;
    }
    // A cancel resolves with an empty string instead of rejecting, so JavaScript can tell it apart
    // from a failure.
    if (resultCode == Activity.RESULT_CANCELED) {
      takePending().resolve("");
      return;
    }
    if (data == null) {
      rejectPending();
      return;
    }
    try {
      final Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
      // An unsuccessful task, a missing account and an empty code all reject with the same error.
      if (!task.isSuccessful() || task.getResult() == null) {
        rejectPending();
        return;
      }
      final String authCode = task.getResult().getAuthorizationCode();
      if (authCode == null || authCode.isEmpty()) {
        rejectPending();
        return;
      }
      takePending().resolve(authCode);
    } catch (Exception ignored) {
      rejectPending();
    }
  }

  @Override
  public void onNewIntent(Intent intent) {}

  /**
   * Both fields are cleared before the promise is returned, so each promise is settled at most
   * once.
   */
  private Promise takePending() {
    final Promise current = pending;
    pending = null;
    activeRequestCode = -1;
    return current;
  }

  /**
   * Does nothing when nothing is pending, which lets destroy and invalidate call it without
   * checking first.
   */
  private void rejectPending() {
    final Promise current = takePending();
    if (current != null) {
      current.reject("HUAWEI_AUTH_FAILED", "未能完成华为手机号授权，请重试或使用短信登录");
    }
  }

  @Override
  public void onHostResume() {}

  @Override
  public void onHostPause() {}

  @Override
  public void onHostDestroy() {
    // Rejects any sign-in still pending when the host activity is destroyed.
    rejectPending();
  }

  @Override
  public void invalidate() {
    getReactApplicationContext().removeActivityEventListener(this);
    getReactApplicationContext().removeLifecycleEventListener(this);
    // The reject is posted to the UI thread so it runs on the same thread as every other change to
    // pending.
    UiThreadUtil.runOnUiThread(this::rejectPending);
    super.invalidate();
  }
}
