/* Stand-in for the HMS account SDK (not served): a sign-in service played by the Huawei ID app. */
package com.huawei.hms.support.account.result;

public class AuthAccount {
  private final String authorizationCode;

  public AuthAccount(String authorizationCode) {
    this.authorizationCode = authorizationCode;
  }

  public String getAuthorizationCode() {
    return authorizationCode;
  }
}
