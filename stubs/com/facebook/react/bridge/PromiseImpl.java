/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react.bridge;

/** The promise the bridge hands a module for one JavaScript call; it keeps how it was settled. */
public class PromiseImpl implements Promise {
  private boolean settled;
  private Object value;
  private String code;
  private String message;

  @Override
  public synchronized void resolve(Object value) {
    if (!settled) {
      settled = true;
      this.value = value;
    }
  }

  @Override
  public synchronized void reject(String code, String message) {
    if (!settled) {
      settled = true;
      this.code = code;
      this.message = message;
    }
  }

  public synchronized boolean isSettled() {
    return settled;
  }

  /** The resolved value, or null while pending or after a reject. */
  public synchronized Object getValue() {
    return value;
  }

  /** The reject code, or null while pending or after a resolve. */
  public synchronized String getCode() {
    return code;
  }

  public synchronized String getMessage() {
    return message;
  }
}
