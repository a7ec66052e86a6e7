/* Stand-in for the HMS account SDK (not served): a sign-in service played by the Huawei ID app. */
package com.huawei.hmf.tasks;

public class Task<TResult> {
  private final TResult result;
  private final boolean successful;

  public Task(TResult result, boolean successful) {
    this.result = result;
    this.successful = successful;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public TResult getResult() {
    return result;
  }
}
