/* Stand-in for the HMS account SDK (not served): a sign-in service played by the Huawei ID app. */
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public final class AccountAuthManager {
  /** Result extra in which the sign-in screen returns the authorization code. */
  public static final String EXTRA_AUTHORIZATION_CODE = "authorizationCode";

  private AccountAuthManager() {}

  public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
    return new AccountAuthService(params);
  }

  /** Successful when the result carries an authorization code. */
  public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
    String code = data.getStringExtra(EXTRA_AUTHORIZATION_CODE);
    return code != null ? new Task<>(new AuthAccount(code), true) : new Task<>(null, false);
  }
}
