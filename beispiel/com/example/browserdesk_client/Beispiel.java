/*
 * Runs one scripted sharing session under Robolectric and prints every message the UI side
 * receives and every answer to its calls. The activity starts from a browserdesk link. The UI then
 * reports ready and requests sharing, the device grants it, two frames arrive, and sharing is
 * stopped again. Each step depends on the state the previous one left behind, so the order must be
 * kept.
 */
package com.example.browserdesk_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import channels.InvokeChannel;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import results.MethodResult;

/**
 * Startet die App unter Robolectric mit einem Einstiegslink und spielt den Teil der UI: bereit,
 * Teilen mit Zustimmung, zwei Bilder, Teilen beenden. Gibt aus, was die UI erhaelt.
 * Start: mvn -q test -Dtest=Beispiel
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class Beispiel {
  @Test
  public void start() {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("browserdesk:verbinden?code=4711"));
    MainActivity app = Robolectric.buildActivity(MainActivity.class, link).setup().get();
    InvokeChannel.Handler ui =
        (method, args, result) -> System.out.println("UI erhaelt " + method + ": " + lesbar(args));
    // Both channels print through the same handler, so link, status and frame messages appear as
    // one stream in arrival order.
    app.methodChannel.setListener(ui);
    app.serviceChannel.setListener(ui);

    app.methodChannel.call("bereit", null, antwort("bereit"));
    app.methodChannel.call("teilen", Map.of("maxKante", 960, "maxFps", 10), antwort("teilen"));
    ServiceController<BildschirmTeilenDienst> dienst = Geraet.zustimmen(app);
    Geraet.zeige(dienst.get(), new Geraet.Bild(432, 960, 0x808080));
    // Advancing the main clock 100 ms lets the second frame be encoded at once instead of being
    // deferred, as zuFruehesBildWirdSpaeterGeholt in TeilenTest shows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The red rectangle at 20,20 of size 60x30 lies entirely inside tile 0,0, so this delta frame
    // carries a single tile.
    Geraet.zeige(dienst.get(), new Geraet.Bild(432, 960, 0x808080).fuelle(20, 20, 60, 30, 0xFF0000));
    app.methodChannel.call("teilenStopp", null, antwort("teilenStopp"));
    // Das System beendet den gestoppten Dienst.
    dienst.destroy();
    // Runs the stop message the destroyed service posted, so it is printed before the test ends.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static MethodResult antwort(String method) {
    return new MethodResult() {
      @Override
      public void success(Object result) {
        System.out.println("Antwort auf " + method + ": " + result);
      }

      @Override
      public void error(String code, String message, Object details) {
        System.out.println("Fehler auf " + method + ": " + code + " " + message);
      }
    };
  }

  /** Bilddaten als Laenge statt als Bytes. */
  private static Object lesbar(Object args) {
    // Non-map arguments are printed unchanged; a map is copied into insertion order first, so the
    // map the channel delivered is never modified.
    if (!(args instanceof Map)) return args;
    Map<Object, Object> kopie = new LinkedHashMap<>((Map<?, ?>) args);
    kopie.replaceAll((k, v) -> v instanceof byte[] ? ((byte[]) v).length + " Bytes" : v);
    return kopie;
  }
}
