/*
 * Checks MainActivity through its channels and lifecycle under Robolectric: orientation choice,
 * delivery of entry links, the reply to unknown calls, and what closing releases. Each test builds
 * its activity with starte, which records every methodChannel call made by the activity into ui as
 * "method args".
 */
package com.example.browserdesk_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import results.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final List<String> ui = new ArrayList<>();

  private ActivityController<MainActivity> starte(Intent intent) {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    controller.get().methodChannel.setListener((method, args, result) -> ui.add(method + " " + args));
    return controller;
  }

  private static Intent link(String action, String uri) {
    return new Intent(action, Uri.parse(uri));
  }

  @Test
  public void ausrichtungHochAusserAufFernsehern() {
    // A phone gets 1; after the leanback feature is enabled on the shared package manager, the
    // next activity returns 2.
    assertEquals(1, starte(null).get().preferredOrientation());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    assertEquals(2, starte(null).get().preferredOrientation());
  }

  @Test
  public void fernsehModusGibtQuer() {
    UiModeManager modus = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
    shadowOf(modus).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    assertEquals(2, starte(null).get().preferredOrientation());
  }

  @Test
  @Config(qualifiers = "land")
  public void querGeraetBleibtQuer() {
    assertEquals(2, starte(null).get().preferredOrientation());
  }

  @Test
  public void einstiegslinkWartetAufBereitUndKommtSpaeterSofort() {
    ActivityController<MainActivity> controller =
        starte(link(Intent.ACTION_VIEW, "browserdesk:verbinden?id=7"));
    // A link that arrives with the launch intent is held back until the UI calls bereit.
    assertTrue(ui.isEmpty());
    controller.get().methodChannel.call("bereit", null, new MethodResult());
    assertEquals(List.of("link browserdesk:verbinden?id=7"), ui);

    // After bereit, later links go out at once, but the test expects only the schnellcode link;
    // the plain https link and the ACTION_SEND intent produce nothing.
    controller.newIntent(link(Intent.ACTION_VIEW, "https://host/x#schnellcode=123"));
    controller.newIntent(link(Intent.ACTION_VIEW, "https://host/x"));
    controller.newIntent(link(Intent.ACTION_SEND, "browserdesk:senden"));
    assertEquals(
        List.of("link browserdesk:verbinden?id=7", "link https://host/x#schnellcode=123"), ui);
  }

  @Test
  public void unbekannterAufrufGibtFehler() {
    MethodResult antwort = new MethodResult();
    starte(null).get().methodChannel.call("gibtEsNicht", null, antwort);
    // An unknown method is answered with the error code unbekannt.
    assertEquals("unbekannt", antwort.errorCode);
  }

  @Test
  public void schliessenBeendetTeilenUndGibtMotorFrei() {
    ActivityController<MainActivity> controller = starte(null);
    MainActivity activity = controller.get();
    // A recreate must not stop sharing or release the engine: the old activity drops its engine
    // reference, the new one holds an unreleased engine, and session stays set.
    controller.recreate();
    assertNotNull(BildschirmTeilenDienst.session);
    assertNull(shadowOf(activity).getNextStoppedService());
    assertTrue(activity.engine == null && !controller.get().engine.released);

    activity = controller.get();
    app.bridge.VideoSession engine = activity.engine;
    activity.finish();
    // Only a real finish stops BildschirmTeilenDienst, clears session and releases the engine the
    // activity held.
    controller.pause().stop().destroy();
    assertNull(BildschirmTeilenDienst.session);
    assertEquals(
        BildschirmTeilenDienst.class.getName(),
        shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    assertTrue(engine.released);
    assertFalse(activity.engine != null);
  }

  @Test
  public void schliessenSchaltetVonDerEigenenTastaturZurueck() {
    ActivityController<MainActivity> controller = starte(null);
    BdTastatur tastatur = Robolectric.setupService(BdTastatur.class);
    assertSame(tastatur, BdTastatur.instance);
    // The spy replaces the static instance, so the closing path's call to
    // switchToPreviousInputMethod can be verified.
    BdTastatur.instance = spy(tastatur);
    controller.get().finish();
    controller.pause().stop().destroy();
    verify(BdTastatur.instance).switchToPreviousInputMethod();
  }
}
