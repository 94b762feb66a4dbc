// Stand-in for React Native's ReactActivity: React Native runs only on a device. It holds the
// members that the app calls, written from those calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivity extends Activity {

  /** The JS root component that this activity shows. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate(savedInstanceState);
  }

  /** With no JS side to take it, back goes straight to the default handling. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** The activity's own back. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
