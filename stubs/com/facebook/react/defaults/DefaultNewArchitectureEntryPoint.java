/* Stand-in for the React Native host (react-android cannot run on this JVM): only the members the app calls. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  /** No renderer runs here, so the new architecture is off. */
  public static final boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {}
}
