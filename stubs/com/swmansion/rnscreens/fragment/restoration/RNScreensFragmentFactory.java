/* Stand-in for react-native-screens' fragment factory (an npm source package this build cannot compile). */
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

/** Instantiates fragments the way the default factory does; no screen fragments exist here. */
public class RNScreensFragmentFactory extends FragmentFactory {}
