/* Stand-in for the HMS account SDK (not served): a sign-in service played by the Huawei ID app. */
package com.huawei.hms.support.account.request;

import java.util.Collections;
import java.util.Set;

public final class AccountAuthParams {
  private final Set<String> scopes;

  AccountAuthParams(Set<String> scopes) {
    this.scopes = Collections.unmodifiableSet(scopes);
  }

  public Set<String> getScopes() {
    return scopes;
  }
}
