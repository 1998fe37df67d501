/*
 * Publishes the running accessibility service in a static field. It nudges the sharing service to
 * recheck its notification whenever it connects, receives an event or goes away. The nudge is
 * posted to the sharing service's main handler, and nothing is posted if no sharing service runs.
 * TeilenTest expects the notification text to follow both the connection and recent events.
 */
package com.example.browserdesk_client;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.ValueCallback;

import app.bridge.ServiceTask;

import java.util.ArrayDeque;

/**
 * Bedienungshilfe, ueber die ein Helfer das Geraet bedienen kann; meldet ihr Kommen, Gehen und
 * jedes Ereignis an die Benachrichtigung des Teilen-Dienstes.
 */
public final class BdBedienungshilfe extends AccessibilityService {
  public static volatile BdBedienungshilfe instance;
  public static volatile ValueCallback session;
  /** Uptime des letzten Ereignisses; ohne Ereignis 15 s vor dem Start, also nie "gerade". */
  public static volatile long lastEventTime = -15_000L;

  public boolean paused;
  public final ArrayDeque<Object> queue = new ArrayDeque<>();

  @Override
  protected void onServiceConnected() {
    instance = this;
    updateShareNotification();
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    lastEventTime = SystemClock.uptimeMillis();
    updateShareNotification();
  }

  @Override
  public void onInterrupt() {}

  @Override
  public boolean onUnbind(Intent intent) {
    leave();
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    leave();
    super.onDestroy();
  }

  private void leave() {
    // The field is cleared only if it still points at this object, so a newer instance is not
    // wiped out; leave may run twice, from onUnbind and from onDestroy.
    if (instance == this) instance = null;
    updateShareNotification();
  }

  /** Laesst einen laufenden Teilen-Dienst seine Benachrichtigung pruefen. */
  private static void updateShareNotification() {
    BildschirmTeilenDienst dienst = BildschirmTeilenDienst.instance;
    if (dienst != null) dienst.mainHandler.post(new ServiceTask(dienst, 2));
  }
}
