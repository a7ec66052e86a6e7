/*
 * Hosts the React Native component "feedmonitor" in an Android activity, showing a splash screen
 * and setting a screen fragment factory before the base activity starts.
 */
package com.quanoria.feedmonitor

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

  /**
   * This name has to match the component registered in JavaScript for the delegate to load it.
   */
  override fun getMainComponentName(): String = "feedmonitor"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Shown before super.onCreate so it appears while React content is still loading.
    SplashScreen.show(this);
    // The fragment factory has to be set before super.onCreate restores fragments.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    super.onCreate(savedInstanceState)
  }
}
