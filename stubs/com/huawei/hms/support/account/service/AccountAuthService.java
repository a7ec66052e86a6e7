/* Stand-in for the HMS account SDK (not served): a sign-in service played by the Huawei ID app. */
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hms.support.account.request.AccountAuthParams;

import java.util.ArrayList;

public class AccountAuthService {
  /** The sign-in screen of the Huawei ID app, which answers with a result intent. */
  public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
  public static final String EXTRA_SCOPES = "scopes";

  private final AccountAuthParams params;

  public AccountAuthService(AccountAuthParams params) {
    this.params = params;
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN)
        .setPackage("com.huawei.hwid")
        .putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(params.getScopes()));
  }
}
