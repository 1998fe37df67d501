/*
 * Delivers a start or stop message to the static BildschirmTeilenDienst.session and is meant to be
 * posted to the main handler. If no session is attached when it runs, the message is dropped.
 * Every kind other than 5 is treated as a stop, with value as its reason, which may be null.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.example.browserdesk_client.BildschirmTeilenDienst;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** 5: Startmeldung (fertige Map), 6: Stoppmeldung mit Grund an den Empfaenger. */
public final class MainThreadTask implements Runnable {
  private final int kind;
  private final Object value;

  public MainThreadTask(int kind, Object value) {
    this.kind = kind;
    this.value = value;
  }

  @Override
  public void run() {
    ValueCallback session = BildschirmTeilenDienst.session;
    if (session == null) return;
    Map message =
        kind == 5
            ? (Map) value
            : MapsKt.mapOf(new Pair[] {new Pair("t", "stopp"), new Pair("grund", value)});
    session.onReceiveValue(message);
  }
}
