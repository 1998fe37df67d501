/*
 * Hosts the UI engine and bridges it to the capture service. configureEngine opens the method and
 * service channels and points BildschirmTeilenDienst.session at the service channel. onMethodCall
 * handles UI requests: a share request opens the system consent dialog, and onActivityResult
 * answers the held MethodResult after requesting the service start with the consent data and
 * limits. Entry links go to the UI, or wait in pendingLink until the UI reports that it is ready.
 */
package com.example.browserdesk_client;

import app.device.PluginUtils;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;

import app.bridge.NotificationAudioCompat;
import app.bridge.ServiceTask;
import android.webkit.ValueCallback;
import app.bridge.VideoSession;

import embedding.BridgeActivity;

import android.text.TextUtils;

import results.MethodResult;

import channels.InvokeChannel;

import java.util.Map;

public final class MainActivity extends BridgeActivity {
  /**
   * Request code used to match the projection consent result in onActivityResult.
   */
  private static final int REQ_TEILEN = 16964;
  public static final int noFlags = 0;

  /**
   * Held from the share call until onActivityResult answers it.
   */
  public MethodResult pendingResult;
  // Parameter für die nächste MediaProjection-Freigabe
  public int maxEdge = 960;
  /**
   * Both values go to the service without range checks; the service clamps them to 320–4096 and
   * 1–30.
   */
  public int maxFps = 10;

  // Letzter erkannter Einstiegslink, falls dieser eintrifft, bevor der
  // Kanal bereit ist.
  public String pendingLink;
  public InvokeChannel methodChannel;
  /**
   * Becomes true on the UI's bereit call and stays true for this activity's lifetime.
   */
  public boolean channelReady;

  public InvokeChannel accessChannel;
  public InvokeChannel serviceChannel;
  public VideoSession engine;
  public ValueCallback accessibilityHandler;
  public ValueCallback keyboardHandler;

  // === Kanaele ===================================================================

  @Override
  public final void configureEngine(VideoSession engine) {
    this.engine = engine;
    methodChannel = new InvokeChannel(engine, "browserdesk/methoden");
    serviceChannel = new InvokeChannel(engine, "browserdesk/teilen");
    // The session lambda reads the field on each call, so it stops forwarding once onDestroy nulls
    // serviceChannel.
    methodChannel.setHandler(this::onMethodCall);
    // Meldungen und Bilder des Teilen-Dienstes gehen ueber den Dienstkanal an die UI.
    BildschirmTeilenDienst.session =
        value -> {
          InvokeChannel channel = serviceChannel;
          if (channel != null) channel.invoke("ereignis", value, null);
        };
    // The launch intent is checked only here because the channel exists only from this point; its
    // link normally waits in pendingLink.
    handleDeepLink(getIntent());
  }

  /** Aufrufe der UI ueber den Methodenkanal. */
  public final void onMethodCall(String method, Object args, MethodResult result) {
    switch (method) {
      case "bereit":
        channelReady = true;
        // A link that arrived before readiness is delivered here once and then dropped from
        // pendingLink.
        String link = pendingLink;
        pendingLink = null;
        if (link != null) methodChannel.invoke("link", link, null);
        result.success(null);
        break;
      case "teilen":
        // Fehlende Werte behalten die bisherigen.
        Map werte = (Map) args;
        if (werte.get("maxKante") != null) maxEdge = ((Number) werte.get("maxKante")).intValue();
        if (werte.get("maxFps") != null) maxFps = ((Number) werte.get("maxFps")).intValue();
        pendingResult = result;
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        // The result is answered later in onActivityResult, not here.
        startActivityForResult(manager.createScreenCaptureIntent(), REQ_TEILEN);
        break;
      case "teilenStopp":
        stopService(new Intent(this, BildschirmTeilenDienst.class));
        result.success(null);
        break;
      case "vollbild":
        // Auch ohne neues Bild einen Durchlauf anstossen, damit das Vollbild kommt.
        BildschirmTeilenDienst dienst = BildschirmTeilenDienst.instance;
        if (dienst != null) {
          // Posting a capture task delivers the full set even when the screen stays unchanged and
          // no new image arrives.
          dienst.pendingKeyframe = true;
          dienst.captureHandler.post(new ServiceTask(dienst, 1));
        }
        result.success(null);
        break;
      default:
        result.error("unbekannt", method, null);
    }
  }

  @Override
  public final int preferredOrientation() {
    // Televisions and devices whose default orientation is not 1 get 2; all others get 1.
    if (isTelevision() || defaultOrientation() != 1) {
      return 2;
    }
    return 1;
  }

  /**
   * Erkennt einen Fernsehbildschirm oder einen Fire-TV-Stick über den
   * UI-Modus bzw. die tatsächliche Geräteausstattung.
   */
  public final boolean isTelevision() {
    UiModeManager uiMode = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
    if (uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
      return true;
    PackageManager pm = getPackageManager();
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || pm.hasSystemFeature("amazon.hardware.fire_tv");
  }

  // === Einstiegslink ==============================================================

  /**
   * Nimmt einen Einstiegslink aus einem App- oder Deep-Link-Browser entgegen.
   */
  public final void handleDeepLink(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    // Only VIEW intents with data qualify: a browserdesk link is always accepted, an https link
    // only when its fragment begins with schnellcode=.
    if (uri == null || !TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) return;
    String scheme = uri.getScheme();
    if (!TextUtils.equals(scheme, "browserdesk")) {
      if (!TextUtils.equals(scheme, "https")) return;
      String fragment = uri.getFragment();
      if (!(fragment == null ? "" : fragment).startsWith("schnellcode=")) return;
    }
    String link = uri.toString();
    // Solange der Kanal nicht bereit ist, den Link fuer spaeter merken.
    if (channelReady) {
      if (methodChannel != null) methodChannel.invoke("link", link, null);
    } else {
      pendingLink = link;
    }
  }

  // === Projektion =================================================================

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQ_TEILEN) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    MethodResult result = pendingResult;
    pendingResult = null;
    if (resultCode != Activity.RESULT_OK || data == null) {
      if (result != null) result.success(Boolean.FALSE);
      return;
    }
    // The extra names match what the service's onStartCommand reads; resultCode, which is
    // RESULT_OK here, goes in as code for getMediaProjection.
    Intent service =
        new Intent(this, BildschirmTeilenDienst.class)
            .setAction("de.browserdesk.client.TEILEN_START")
            .putExtra("code", resultCode)
            .putExtra("daten", data)
            .putExtra("maxKante", maxEdge)
            .putExtra("maxFps", maxFps);
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationAudioCompat.startForeground(this, service);
      } else {
        startService(service);
      }
      // TRUE means only that the service start was requested; a later failure inside the service
      // stops it with its own reason.
      if (result != null) result.success(Boolean.TRUE);
    } catch (Exception e) {
      if (result != null) result.error("dienst", e.getMessage(), null);
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleDeepLink(intent);
  }

  @Override
  public final void onDestroy() {
    // Static handlers are cleared only while they are still this activity's, so handlers set by a
    // newer activity stay in place.
    if (BdBedienungshilfe.session == accessibilityHandler)
      BdBedienungshilfe.session = null;
    if (BdTastatur.session == keyboardHandler) BdTastatur.session = null;
    serviceChannel = null;
    accessChannel = null;
    // Sharing stops only when the activity really finishes, not when it is recreated for a
    // configuration change.
    if (this.isFinishing()) {
      PluginUtils.restoreInputMethod(getApplicationContext());
      BildschirmTeilenDienst.session = null;
      stopService(new Intent(this, BildschirmTeilenDienst.class));
    }
    if (engine != null) engine.release();
    engine = null;
    super.onDestroy();
  }
}
