/* Stand-in for the HMS account SDK (not served): a sign-in service played by the Huawei ID app. */
package com.huawei.hms.support.account.request;

import java.util.LinkedHashSet;
import java.util.Set;

public class AccountAuthParamsHelper {
  private final Set<String> scopes = new LinkedHashSet<>();

  public AccountAuthParamsHelper setId() {
    scopes.add("openid");
    return this;
  }

  public AccountAuthParamsHelper setUid() {
    scopes.add("uid");
    return this;
  }

  public AccountAuthParamsHelper setMobileNumber() {
    scopes.add("mobileNumber");
    return this;
  }

  public AccountAuthParamsHelper setAuthorizationCode() {
    scopes.add("authorizationCode");
    return this;
  }

  public AccountAuthParams createParams() {
    return new AccountAuthParams(scopes);
  }
}
