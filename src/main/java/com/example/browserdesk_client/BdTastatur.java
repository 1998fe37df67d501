/*
 * Publishes the running input method service in a static field for PluginUtils; onDestroy clears
 * it only while it still refers to this instance.
 */
package com.example.browserdesk_client;

import android.inputmethodservice.InputMethodService;
import android.webkit.ValueCallback;

/** Eigene Eingabemethode, ueber die ein Helfer Text eingeben kann. */
public final class BdTastatur extends InputMethodService {
  public static volatile BdTastatur instance;
  public static volatile ValueCallback session;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy() {
    if (instance == this) instance = null;
    super.onDestroy();
  }
}
