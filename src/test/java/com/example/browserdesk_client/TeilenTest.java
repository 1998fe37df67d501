/*
 * Plays complete sharing sessions against MainActivity and BildschirmTeilenDienst, with Geraet
 * supplying consent and frames. ui collects every map sent over serviceChannel, or every map sent
 * to session directly where a test replaces it. Tests assert on start, bild and stopp messages, on
 * which tiles a frame carries, and on the sharing notification's text.
 */
package com.example.browserdesk_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import results.MethodResult;

/** 1080x2400 bei 480 dpi; maxKante 960 ergibt 432x960, also 2x4 Kacheln. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class TeilenTest {
  private static final int GRAU = 0x808080;
  private MainActivity activity;
  private final List<Map> ui = new ArrayList<>();
  private final MethodResult antwort = new MethodResult();

  @Before
  public void starte() {
    activity = Robolectric.setupActivity(MainActivity.class);
    activity.serviceChannel.setListener((method, args, result) -> ui.add((Map) args));
  }

  private ServiceController<BildschirmTeilenDienst> teilen() {
    // Requests sharing at maxKante 960 and maxFps 10 and grants consent, then clears the start
    // message so tests see only what follows.
    activity.methodChannel.call("teilen", Map.of("maxKante", 960, "maxFps", 10), antwort);
    ServiceController<BildschirmTeilenDienst> dienst = Geraet.zustimmen(activity);
    ui.clear();
    return dienst;
  }

  private void warte(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Liest die Kachelkoepfe (Spalte, Zeile, Laenge little-endian) eines Bildes. */
  private static List<String> kacheln(Map bild) {
    // Walks the payload header by header: two little-endian shorts for column and row, an int
    // length, then that many JPEG bytes.
    ByteBuffer daten = ByteBuffer.wrap((byte[]) bild.get("daten")).order(ByteOrder.LITTLE_ENDIAN);
    List<String> kacheln = new ArrayList<>();
    while (daten.hasRemaining()) {
      kacheln.add(daten.getShort() + "," + daten.getShort());
      int laenge = daten.getInt();
      // Read as a little-endian short, the marker bytes come out as 0xD8FF.
      assertEquals(0xD8FF, daten.getShort(daten.position()) & 0xFFFF); // JPEG beginnt mit FF D8
      daten.position(daten.position() + laenge);
    }
    return kacheln;
  }

  /**
   * All 2x4 tiles of a 432x960 frame in row-major order, as a full frame carries them.
   */
  private static final List<String> ALLE = List.of("0,0", "1,0", "0,1", "1,1", "0,2", "1,2", "0,3", "1,3");

  @Test
  public void zustimmungStartetDienstAblehnungNicht() {
    activity.methodChannel.call("teilen", Map.of("maxKante", 800), antwort);
    BildschirmTeilenDienst dienst = Geraet.zustimmen(activity).get();
    assertEquals(Boolean.TRUE, antwort.value);
    // maxFps is expected to be 10 even though this call leaves it out.
    assertTrue(dienst.maxEdge == 800 && dienst.maxFps == 10 && dienst.virtualDisplay != null);

    MethodResult abgelehnt = new MethodResult();
    // This second request is cancelled: the test expects the answer false and no started service.
    activity.methodChannel.call("teilen", Map.of(), abgelehnt);
    ShadowActivity schatten = shadowOf(activity);
    schatten.receiveResult(
        schatten.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(Boolean.FALSE, abgelehnt.value);
    assertNull(shadowOf(activity.getApplication()).getNextStartedService());
  }

  @Test
  public void kachelnNurFuerGeaenderteBereiche() {
    activity.methodChannel.call("teilen", Map.of("maxKante", 960, "maxFps", 10), antwort);
    BildschirmTeilenDienst dienst = Geraet.zustimmen(activity).get();
    // The start message gives the capture size in b and h and the screen size in sb and sh.
    assertEquals(Map.of("t", "start", "b", 432, "h", 960, "sb", 1080, "sh", 2400), ui.get(0));
    ui.clear();
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    // The first frame has no reference, so it is full and carries all eight tiles.
    assertEquals(true, ui.get(0).get("voll"));
    assertEquals(ALLE, kacheln(ui.get(0)));
    warte(100);
    // The red 10x10 square at 300,520 lies in column 300/256 = 1 and row 520/256 = 2, so only tile
    // 1,2 is expected.
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU).fuelle(300, 520, 10, 10, 0xFF0000));
    assertEquals(false, ui.get(1).get("voll"));
    assertEquals(List.of("1,2"), kacheln(ui.get(1)));
    warte(100);
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU).fuelle(300, 520, 10, 10, 0xFF0000));
    // The identical third frame changes no tile, and the test expects no message for it.
    assertEquals(2, ui.size());
  }

  @Test
  public void zuFruehesBildWirdSpaeterGeholt() {
    BildschirmTeilenDienst dienst = teilen().get();
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    int[] farben = {0x0000FF, GRAU};
    for (int i = 0; i < 2; i++) {
      // Each frame arrives too early after the previous one: zeige adds no message, and only after
      // the capture looper advances 100 ms is the image fetched again and sent; blue after GRAU
      // and GRAU after blue change every tile.
      Geraet.zeige(dienst, new Geraet.Bild(432, 960, farben[i]));
      assertEquals(i + 1, ui.size());
      shadowOf(dienst.captureHandler.getLooper()).idleFor(Duration.ofMillis(100));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(ALLE, kacheln(ui.get(i + 1)));
    }
  }

  @Test
  public void ohneEmpfaengerVerworfenDanachVollbild() {
    BildschirmTeilenDienst dienst = teilen().get();
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    // While session is null, the frame produced in this window has no receiver and is dropped.
    BildschirmTeilenDienst.session = null;
    warte(100);
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    BildschirmTeilenDienst.session = value -> ui.add((Map) value);
    warte(100);
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    assertEquals(2, ui.size());
    // Although the content never changed, the first frame delivered after the receiver returns
    // must be a full one with every tile.
    assertEquals(ALLE, kacheln(ui.get(1)));
  }

  @Test
  public void vollbildOhneNeuesBildAusDemVergleichsbild() {
    BildschirmTeilenDienst dienst = teilen().get();
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    warte(100);
    // With no new image in the reader, the vollbild call must still produce a full frame, built
    // from the stored comparison bitmap.
    Geraet.zeige(dienst, null);
    activity.methodChannel.call("vollbild", null, new MethodResult());
    shadowOf(dienst.captureHandler.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, ui.size());
    assertEquals(true, ui.get(1).get("voll"));
    assertEquals(ALLE, kacheln(ui.get(1)));
  }

  @Test
  public void drehungPasstAufnahmeAn() {
    BildschirmTeilenDienst dienst = teilen().get();
    Geraet.zeige(dienst, new Geraet.Bild(432, 960, GRAU));
    // The landscape change is handled once the capture looper runs, and the start message it posts
    // is delivered by idling the main looper.
    ShadowDisplayManager.changeDisplay(0, "+land");
    shadowOf(dienst.captureHandler.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Map.of("t", "start", "b", 960, "h", 432, "sb", 2400, "sh", 1080), ui.get(1));
    assertEquals(960, dienst.virtualDisplay.getDisplay().getWidth());
    warte(100);
    Geraet.zeige(dienst, new Geraet.Bild(960, 432, GRAU));
    // The 960x432 landscape frame splits into 4 columns and 2 rows, listed row by row.
    assertEquals(List.of("0,0", "1,0", "2,0", "3,0", "0,1", "1,1", "2,1", "3,1"), kacheln(ui.get(2)));
  }

  @Test
  public void beendenInDerBenachrichtigung() {
    ServiceController<BildschirmTeilenDienst> dienst = teilen();
    Notification n = shadowOf(dienst.get()).getLastForegroundNotification();
    // The notification's first action is delivered back to the service as a new start command, and
    // the test expects the service to stop itself.
    dienst.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(dienst.get()).isStoppedBySelf());
    dienst.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    // After destroy and an idle main looper, the test expects exactly one stop message, with
    // Benachrichtigung as its reason.
    assertEquals(List.of(Map.of("t", "stopp", "grund", "Benachrichtigung")), ui);
  }

  @Test
  public void androidBeendetDieProjektion() {
    ServiceController<BildschirmTeilenDienst> dienst = teilen();
    // The registered callback is reached through MediaProjection's mCallbacks map, and calling its
    // onStop plays Android ending the projection.
    Map<MediaProjection.Callback, ?> rueckrufe =
        ReflectionHelpers.getField(dienst.get().projection, "mCallbacks");
    rueckrufe.keySet().iterator().next().onStop();
    assertTrue(shadowOf(dienst.get()).isStoppedBySelf());
    dienst.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(Map.of("t", "stopp", "grund", "Projektion von Android beendet")), ui);
  }

  @Test
  public void teilenStoppAusDerAppGibtAllesEinmalFrei() {
    ServiceController<BildschirmTeilenDienst> dienst = teilen();
    activity.methodChannel.call("teilenStopp", null, new MethodResult());
    assertEquals(
        BildschirmTeilenDienst.class.getName(),
        shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    dienst.destroy();
    // A second onDestroy must not produce another message; the test expects a single stop with a
    // present but null grund, and both instance and projection cleared.
    dienst.get().onDestroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ui.size());
    assertEquals("stopp", ui.get(0).get("t"));
    assertTrue(ui.get(0).containsKey("grund") && ui.get(0).get("grund") == null);
    assertTrue(BildschirmTeilenDienst.instance == null && dienst.get().projection == null);
  }

  private static String zustand(Notification n) {
    // Title, text and the first action's title, joined with a separator, are enough to tell the
    // notification states apart.
    return n.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
        + " | " + n.actions[0].title;
  }

  @Test
  public void benachrichtigungFolgtDerBedienungshilfe() {
    ServiceController<BildschirmTeilenDienst> dienst = teilen();
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    String aus = "BrowserDesk teilt deinen Bildschirm | Ein Helfer kann alles sehen, was auf dem"
        + " Bildschirm steht. | Beenden";
    String an = "BrowserDesk teilt deinen Bildschirm | Ein Helfer kann alles sehen und dein Gerät"
        + " bedienen (Bedienungshilfe ist an). | Beenden";
    assertEquals(aus, zustand(shadowOf(dienst.get()).getLastForegroundNotification()));
    BdBedienungshilfe hilfe = Robolectric.setupService(BdBedienungshilfe.class);
    // Connecting posts a notification update to the main looper, and the idle runs it.
    hilfe.onServiceConnected();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(an, zustand(shadowOf(manager).getNotification(16964)));
    // An event switches the text to the helper operating the device right now.
    hilfe.onAccessibilityEvent(AccessibilityEvent.obtain());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(
        "Ein Helfer bedient gerade dein Gerät | „Beenden“ beendet das Teilen und die Steuerung."
            + " | Beenden",
        zustand(shadowOf(manager).getNotification(16964)));
    // After 15 000 ms without a further event, the text falls back to the connected state.
    warte(15_000);
    assertEquals(an, zustand(shadowOf(manager).getNotification(16964)));
    // onUnbind clears the instance, so the notification returns to the see-only text.
    hilfe.onUnbind(null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(aus, zustand(shadowOf(manager).getNotification(16964)));
  }
}
