/*
 * Runs screen capture as a foreground service. onStartCommand reads the consent extras, starts the
 * foreground notification, obtains a MediaProjection and mirrors the default display into an
 * ImageReader on its own capture thread. onImageAvailable runs on that thread for each image: it
 * paces by maxFps, holds back while two frames are still pending, encodes through tileEncoder and
 * posts the result to the main looper in a StatusUploadTask. The static instance, session and
 * recording fields let other components reach the running service. onDestroy tears everything down
 * in reverse order, and the stopped flag makes that happen once.
 */
package com.example.browserdesk_client;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import app.bridge.ForegroundStarter;
import app.bridge.MainThreadTask;

import kotlin.Pair;
import model.ScreenGeometry;

import app.bridge.ApiCompat;
import app.bridge.NotificationAudioCompat;
import app.bridge.ServiceTask;
import app.bridge.StatusUploadTask;
import app.bridge.FrameListener;
import app.bridge.ProjectionStopCallback;
import app.bridge.DisplayRotationListener;
import app.bridge.EncodedFrame;
import app.bridge.TileEncoder;
import android.webkit.ValueCallback;

import kotlin.collections.MapsKt;

import de.browserdesk.client.R;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Vordergrunddienst, der den Bildschirm per MediaProjection aufnimmt und die
 * Bilder als JPEG-Kacheln codiert weitergibt.
 */
public final class BildschirmTeilenDienst extends Service {
  /**
   * Log tag.
   */
  private static final String TAG = "BdTeilen";
  /**
   * The start action must carry the extras code, daten, maxKante and maxFps; the stop action is
   * what the notification's Beenden button sends.
   */
  private static final String ACTION_START = "de.browserdesk.client.TEILEN_START";
  private static final String ACTION_STOP = "de.browserdesk.client.TEILEN_STOPP";
  /**
   * Used both as the foreground notification id and for later notify calls, so updates replace the
   * same notification.
   */
  public static final int NOTIFY_ID = 16964;

  /**
   * While this is null, onImageAvailable drops each due image unread and forces the next encoded
   * frame to be a full tile set.
   */
  public static volatile ValueCallback session;
  /**
   * Set true only after the virtual display exists and false as the first step of teardown;
   * updateNotification does nothing while it is false.
   */
  public static volatile boolean recording;

  /**
   * Published only after setup has succeeded, and cleared in onDestroy only if it still points to
   * this object.
   */
  public static volatile BildschirmTeilenDienst instance;

  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Kept as a single object so updateNotification can remove a queued copy before posting it
   * again.
   */
  public final ServiceTask stateRunnable = new ServiceTask(this, 2);

  public MediaProjection projection;
  public VirtualDisplay virtualDisplay;
  public ImageReader imageReader;
  public HandlerThread captureThread;
  public Handler captureHandler;
  public DisplayRotationListener displayListener;

  /**
   * onStartCommand overwrites these from the start intent, clamped to 320–4096 pixels and 1–30
   * frames per second.
   */
  public int maxEdge = 960;
  public int maxFps = 10;
  public int width, height;
  /**
   * Counts frames handed on for sending; frames without any tile are not counted.
   */
  public int frameCount;
  /**
   * Uptime in ms when the last image was taken for encoding; the pacing interval in
   * onImageAvailable is measured from it.
   */
  public long lastFrameTime;
  /**
   * Keeps at most one delayed retry queued on the capture handler for images that arrive too early
   * or while throttled.
   */
  public boolean frameScheduled;

  // Codiert Bilder in JPEG-Kacheln und haelt das letzte Vergleichsbild.
  public final TileEncoder tileEncoder = new TileEncoder();

  // Anzahl der aktuell auf das Senden wartenden Bilder; max. 2 Slots.
  public final AtomicInteger pendingCount = new AtomicInteger(0);

  // 5-Sekunden-Fenster fuer Diagnose-Logs
  public long windowStart;
  public int windowFrames;
  /**
   * Counts images held back because two frames were already pending; it is reported in the next
   * log line.
   */
  public int throttledFrames;
  public int windowTiles;
  public long windowBytes;
  public long diffTimeSum;
  public long diffTimeMax;
  public long jpegTotalUs;
  public long jpegMaxUs;

  /**
   * The last state the notification was built for; it stays -1 until buildNotification first runs.
   */
  public int notificationState = -1;
  /**
   * Set from outside to request a full tile set; onImageAvailable consumes it on its next run,
   * whether or not a new image is waiting.
   */
  public boolean pendingKeyframe;

  /** Dienst wird bzw. wurde beendet. */
  public boolean stopped;
  /** Grund fuer das Beenden. */
  public String stopReason;

  // === Dienstzyklus ============================================================

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or action stops the service at once; START_NOT_STICKY on every path keeps the
    // system from restarting it without consent data.
    String action = intent != null ? intent.getAction() : null;
    if (action == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    switch (action) {
      case ACTION_STOP:
        stopReason = "Benachrichtigung";
        stopSelf();
        return START_NOT_STICKY;
      case ACTION_START:
        // A second start while a projection exists changes nothing, so a running capture keeps its
        // size and fps.
        if (projection == null) {
          // Example: maxKante 5000 becomes 4096 and 100 becomes 320; missing extras give 960 and
          // 10.
          maxEdge = RangesKt.coerceIn(intent.getIntExtra("maxKante", 960), 320, 4096);
          maxFps = RangesKt.coerceIn(intent.getIntExtra("maxFps", 10), 1, 30);
          int code = intent.getIntExtra("code", 0);
          // From API 33 the Intent extra is read through ApiCompat; older releases use the untyped
          // getParcelableExtra.
          Intent data =
              Build.VERSION.SDK_INT >= 33
                  ? ApiCompat.readDataExtra(intent)
                  : intent.getParcelableExtra("daten");
          try {
            // The service enters the foreground before getMediaProjection is called, because newer
            // Android releases hand out a projection only to a running media-projection foreground
            // service; if that is refused, the service stops and records why.
            if (Build.VERSION.SDK_INT >= 29) {
              ForegroundStarter.start(
                  this,
                  buildNotification());
            } else {
              startForeground(NOTIFY_ID, buildNotification());
            }
          } catch (Exception e) {
            Log.w(TAG, "startForeground: " + e);
            stopReason = "Vordergrunddienst verweigert: " + e.getMessage();
            stopSelf();
            return START_NOT_STICKY;
          }
          MediaProjection proj;
          // Missing consent data and a failing system call both end as a null projection, which
          // stops the service.
          try {
            proj =
                data == null
                    ? null
                    : getSystemService(MediaProjectionManager.class)
                        .getMediaProjection(code, data);
          } catch (Exception e) {
            Log.w(TAG, "getMediaProjection: " + e);
            proj = null;
          }
          if (proj == null) {
            stopReason = "keine Freigabe von Android";
            stopSelf();
            return START_NOT_STICKY;
          }
          // Callback vor createVirtualDisplay registrieren.
          proj.registerCallback(new ProjectionStopCallback(this), mainHandler);
          projection = proj;

          // Eigener Thread fuer die Bildverarbeitung, damit der Main-Looper
          // frei bleibt.
          HandlerThread imageThread = new HandlerThread("bd-teilen");
          imageThread.start();
          captureThread = imageThread;
          captureHandler = new Handler(imageThread.getLooper());

          // The capture size is fixed at start, and width and height keep it for the rest of the
          // session.
          ScreenGeometry geometry = computeCaptureSize();
          int w = geometry.width, h = geometry.height, dpi = geometry.densityDpi;
          width = w;
          height = h;
          // Two buffers let one image be held for encoding while the display writes the next;
          // acquireLatestImage then skips stale ones.
          imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
          // The image listener and the delayed retries are all posted to captureHandler, so they
          // run one after another on the capture thread.
          imageReader.setOnImageAvailableListener(new FrameListener(this), captureHandler);
          try {
            virtualDisplay =
                proj.createVirtualDisplay(
                    "BrowserDesk",
                    w,
                    h,
                    dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    captureHandler);
          } catch (Exception e) {
            Log.w(TAG, "createVirtualDisplay: " + e);
            virtualDisplay = null;
          }
          // A failed call is treated like a null display; the later onDestroy then releases the
          // projection and thread already created.
          if (virtualDisplay == null) {
            stopReason = "Aufnahme ließ sich nicht anlegen";
            stopSelf();
            return START_NOT_STICKY;
          }
          // Displayaenderungen beobachten.
          DisplayRotationListener rotationListener = new DisplayRotationListener(this);
          getSystemService(DisplayManager.class)
              .registerDisplayListener(
                  rotationListener,
                  captureHandler);
          displayListener = rotationListener;
          // instance and recording are set last, so other components see the service only once
          // capture is fully set up.
          instance = this;
          recording = true;
          // Zustand der Bedienungshilfe zuruecksetzen.
          BdBedienungshilfe dienst = BdBedienungshilfe.instance;
          if (dienst != null) {
            dienst.paused = false;
            dienst.queue.clear();
          }
          // buildNotification already ran inside the foreground start, so this call mainly arms
          // the 15-second recheck when a helper is active.
          updateNotification();
          Log.i(TAG, "Aufnahme laeuft " + w + "x" + h + " dpi=" + dpi + " fps<=" + maxFps);
          // Posts the start report, with the output size and the real screen size, to the main
          // looper.
          mainHandler.post(
              new MainThreadTask(5, buildStatusMap(w, h)));
        }
        return START_NOT_STICKY;
      default:
        stopSelf();
        return START_NOT_STICKY;
    }
  }

  @Override
  public final void onDestroy() {
    // stopped makes teardown run once even if onDestroy is entered again; recording drops first,
    // so updateNotification stops acting.
    if (!stopped) {
      stopped = true;
      recording = false;
      mainHandler.removeCallbacks(stateRunnable);
      // The display listener and image callback are detached before the display and projection are
      // released, so teardown queues no new work on the capture thread.
      DisplayRotationListener rotationListener = displayListener;
      if (rotationListener != null) {
        getSystemService(DisplayManager.class).unregisterDisplayListener(rotationListener);
      }
      displayListener = null;
      ImageReader reader = imageReader;
      if (reader != null) reader.setOnImageAvailableListener(null, null);
      try {
        VirtualDisplay vd = virtualDisplay;
        if (vd != null) vd.release();
      } catch (Exception ignored) {
      }
      virtualDisplay = null;
      // Errors from release and stop are swallowed, so teardown always goes on to the thread and
      // the reader.
      MediaProjection proj = projection;
      projection = null;
      if (proj != null) {
        try {
          proj.stop();
        } catch (Exception ignored) {
        }
      }
      // quitSafely still runs messages that are already due; the join waits at most 500 ms before
      // the reader is closed.
      HandlerThread thread = captureThread;
      if (thread != null) {
        thread.quitSafely();
      }
      try {
        if (thread != null) {
          thread.join(500);
        }
      } catch (InterruptedException ignored) {
      }
      captureThread = null;
      captureHandler = null;
      if (reader != null) reader.close();
      imageReader = null;

      // The shared reference is cleared only while it still points here, not after a newer service
      // has replaced it.
      if (instance == this) instance = null;
      // Vergleichsbild freigeben
      Bitmap prev = tileEncoder.bitmap;
      if (prev != null) prev.recycle();
      tileEncoder.bitmap = null;
      tileEncoder.hasPrevious = false;
      // A missing reason means the stop came through stopService from the app, which is logged as
      // App.
      String grund = stopReason != null ? stopReason : "App";
      Log.i(TAG, "Aufnahme beendet (" + grund + ") nach " + frameCount + " Bildern");
      mainHandler.post(
          new MainThreadTask(6, stopReason));
    }
    super.onDestroy();
  }

  /** Neues Bild von der Aufnahme. */
  public final void onImageAvailable() {
    ImageReader reader = imageReader;
    if (reader == null) return;
    // Example: maxFps 10 gives 100 ms; maxFps 30 gives 33 ms by integer division, slightly faster
    // than 30 fps.
    long intervalMs = 1000L / maxFps;
    // Example: last frame at 1000 ms uptime, now 1040 and an interval of 100 give rest 60, so a
    // retry is queued 60 ms later.
    long rest = lastFrameTime + intervalMs - SystemClock.uptimeMillis();
    if (rest > 0) {
      // Noch nicht faellig: spaeter einmal nachfassen, statt in jedem
      // fruehen Bild erneut einen Handler-Eintrag zu stellen.
      if (!frameScheduled) {
        frameScheduled = true;
        Handler handler = captureHandler;
        if (handler != null) {
          handler.postDelayed(new ServiceTask(this, 1), rest);
        }
      }
      return;
    }
    // Ohne Empfaenger das Bild ungelesen verwerfen, damit der Reader frei bleibt.
    if (session == null) {
      try {
        Image discard = reader.acquireLatestImage();
        if (discard != null) discard.close();
      } catch (Exception ignored) {
      }
      // Der nächste Auftrag muss wieder ein vollständiger Kachelsatz sein.
      tileEncoder.hasPrevious = false;
      return;
    }
    // pendingCount is raised for each posted frame, so with two still pending the image stays in
    // the reader and a retry follows one interval later.
    if (pendingCount.get() >= 2) {
      throttledFrames++;
      if (!frameScheduled) {
        frameScheduled = true;
        Handler handler = captureHandler;
        if (handler != null) {
          handler.postDelayed(new ServiceTask(this, 1), intervalMs);
        }
      }
      return;
    }

    Image image = null;
    try {
      image = reader.acquireLatestImage();
    } catch (Exception ignored) {
    }
    // A full set was requested but no image is waiting, as on a static screen.
    if (image == null && pendingKeyframe) {
      pendingKeyframe = false;
      // Kein neues Bild: das letzte Vergleichsbild als vollstaendigen
      // Kachelsatz erneut codieren.
      EncodedFrame cached = null;
      TileEncoder encoder = tileEncoder;
      Bitmap previous = encoder.bitmap;
      if (previous != null && encoder.hasPrevious) {
        long startNs = System.nanoTime();
        // Tiles are 256×256 and the counts round up; example: 540×960 gives 3 columns and 4 rows,
        // 12 tiles, with the last column 540−512 = 28 pixels wide.
        int columns = (encoder.width + 255) / 256;
        int rows = (encoder.height + 255) / 256;
        encoder.output.reset();
        // The encoder quality is clamped to 30–90 for this pass.
        int quality = RangesKt.coerceIn(encoder.quality, 30, 90);
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < columns; col++) {
            int x = col * 256;
            int y = row * 256;
            Bitmap tile =
                Bitmap.createBitmap(
                    previous,
                    x,
                    y,
                    Math.min(encoder.width, x + 256) - x,
                    Math.min(encoder.height, y + 256) - y);
            encoder.jpegBuffer.reset();
            tile.compress(Bitmap.CompressFormat.JPEG, quality, encoder.jpegBuffer);
            // createBitmap can return the source itself when the region covers it entirely, and
            // that bitmap is the comparison image, so it must not be recycled.
            if (tile != previous) {
              tile.recycle();
            }
            int size = encoder.jpegBuffer.size();
            // Kachelkopf: Spalte und Zeile (je 16 Bit), Laenge (32 Bit), little-endian
            encoder.output.write(col & 0xff);
            encoder.output.write(col >>> 8);
            encoder.output.write(row & 0xff);
            encoder.output.write(row >>> 8);
            encoder.output.write(size & 0xff);
            encoder.output.write(size >>> 8 & 0xff);
            encoder.output.write(size >>> 16 & 0xff);
            encoder.output.write(size >>> 24);
            try {
              encoder.jpegBuffer.writeTo(encoder.output);
            } catch (IOException e) {
              throw new IllegalStateException(e);
            }
          }
        }
        // The frame takes the encoder's size, all columns×rows tiles, the flag true, zero for the
        // comparison time and the encode time converted from nanoseconds to microseconds.
        cached =
            new EncodedFrame(
                encoder.width,
                encoder.height,
                columns * rows,
                true,
                encoder.output.toByteArray(),
                0L,
                (System.nanoTime() - startNs) / 1000);
      }
      // This frame skips pacing and updateStats; without a comparison bitmap nothing is sent.
      if (cached != null) {
        long started = System.currentTimeMillis();
        int n = ++frameCount;
        pendingCount.incrementAndGet();
        mainHandler.post(new StatusUploadTask(n, cached, started, this));
      }
      return;
    }
    // With no image and no full-set request, the call was an early retry and there is nothing to
    // do.
    if (image == null) return;
    long started = 0;
    try {
      // Pacing restarts from the moment an image is taken, even if encoding it later fails.
      lastFrameTime = SystemClock.uptimeMillis();
      // Zeitstempel der Aufnahme, wird mit dem Bild weitergegeben.
      started = System.currentTimeMillis();
      // Clearing hasPrevious makes this encode a full tile set, the same way the no-receiver path
      // does.
      if (pendingKeyframe) {
        pendingKeyframe = false;
        tileEncoder.hasPrevious = false;
      }
      EncodedFrame frame = this.tileEncoder.encode(image);
      // A null result means the image format was unusable; the pixel stride is logged.
      if (frame == null) {
        Log.w(TAG, "Bildformat unbrauchbar (pixelStride " + image.getPlanes()[0].getPixelStride() + ")");
        return;
      }
      this.updateStats(frame);
      // Frames with zero tiles still count in the statistics but are not sent, so an unchanged
      // screen produces no upload.
      if (frame.tileCount > 0) {
        int n = ++frameCount;
        pendingCount.incrementAndGet();
        mainHandler.post(new StatusUploadTask(n, frame, started, this));
      }
    } catch (Exception e) {
      // Encoding errors are logged and the frame is dropped; finally still closes the image.
      Log.w(TAG, "bild: " + e);
    } finally {
      // Bild immer schliessen, damit der Reader das naechste liefern kann.
      image.close();
    }
  }

  /** Ermittelt Breite, Hoehe und DPI der verkleinerten Aufnahme. */
  public final ScreenGeometry computeCaptureSize() {
    // Real metrics give the full physical resolution, including the system bars.
    DisplayMetrics metrics = new DisplayMetrics();
    getSystemService(DisplayManager.class)
        .getDisplay(Display.DEFAULT_DISPLAY)
        .getRealMetrics(metrics);
    int w = metrics.widthPixels;
    int h = metrics.heightPixels;
    int longEdge = Math.max(w, h);
    // The factor keeps the aspect ratio; example: 1080×2400 with maxEdge 960 gives f 0.4 and
    // 432×960, and a screen already within maxEdge is not enlarged.
    double f = longEdge > maxEdge ? (double) maxEdge / longEdge : 1.0;
    int outW = Math.max(2, MathKt.roundToInt(w * f));
    int outH = Math.max(2, MathKt.roundToInt(h * f));
    // Gerade Zahlen, damit der Kopierpfad sauber arbeitet.
    outW -= outW & 1;
    outH -= outH & 1;
    // Density scales by the same factor, so 420 dpi at f 0.4 becomes 168, and it never goes below
    // 1.
    int dpi = Math.max(1, MathKt.roundToInt(metrics.densityDpi * f));
    return new ScreenGeometry(outW, outH, dpi);
  }

  // === Benachrichtigung ===========================================================

  /** Erzeugt die Vordergrund-Dienstbenachrichtigung für den aktuellen Zustand. */
  public final Notification buildNotification() {
    BdBedienungshilfe hilfe = BdBedienungshilfe.instance;
    // State 0 means no accessibility service, 2 means it reported an event within the last 15 s,
    // and 1 means it runs but has been idle longer.
    int state =
        hilfe == null
            ? 0
            : SystemClock.uptimeMillis() - BdBedienungshilfe.lastEventTime
                < 15_000L
            ? 2
            : 1;
    // Recording the state here lets updateNotification skip a rebuild when nothing has changed.
    notificationState = state;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Notification channels exist only from API 26, so older releases skip this step.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationAudioCompat.prepareChannel();
      NotificationChannel channel = NotificationAudioCompat.createNotificationChannel();
      NotificationAudioCompat.setChannelDescription(channel);
      manager.createNotificationChannel(channel);
    }
    Intent stopIntent = new Intent(this, BildschirmTeilenDienst.class).setAction(ACTION_STOP);
    // Request codes 1 and 2 keep the stop and open PendingIntents apart; FLAG_IMMUTABLE is
    // required for PendingIntents from API 31.
    PendingIntent stopPending =
        PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The launch intent may be null, and then tapping the notification opens nothing.
    Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent openPending =
        openIntent == null
            ? null
            : PendingIntent.getActivity(
                this, 2, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b =
        Build.VERSION.SDK_INT >= 26
            ? NotificationAudioCompat.createNotificationBuilder(this)
            : new Notification.Builder(this);
    // Title and text follow the state, so the user sees when a helper is actively operating the
    // device.
    b.setSmallIcon(R.drawable.ic_bildschirm_teilen)
        .setContentTitle(
            state == 2
                ? "Ein Helfer bedient gerade dein Gerät"
                : "BrowserDesk teilt deinen Bildschirm")
        .setContentText(
            state == 0
                ? "Ein Helfer kann alles sehen, was auf dem Bildschirm steht."
                : state == 1
                ? "Ein Helfer kann alles sehen und dein Gerät bedienen (Bedienungshilfe ist an)."
                : "„Beenden“ beendet das Teilen und die Steuerung.")
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Beenden", stopPending).build());
    if (openPending != null) b.setContentIntent(openPending);
    return b.build();
  }

  /** Aktualisiert die Benachrichtigung, wenn sich der Zustand geaendert hat. */
  public final void updateNotification() {
    // Does nothing before setup finishes or after teardown has started.
    if (stopped || !recording) return;
    BdBedienungshilfe hilfe = BdBedienungshilfe.instance;
    int state =
        hilfe == null
            ? 0
            : SystemClock.uptimeMillis() - BdBedienungshilfe.lastEventTime
                < 15_000L
            ? 2
            : 1;
    // Any queued recheck is removed first, so at most one stateRunnable stays pending, and it is
    // requeued only while state is 2.
    mainHandler.removeCallbacks(stateRunnable);
    if (state == 2) {
      // Nach 15 s erneut pruefen, ob der Helfer noch aktiv ist.
      mainHandler.postDelayed(stateRunnable, 15_000L);
    }
    // The notification is posted again only when the state differs from the one it was last built
    // for.
    if (state == notificationState) return;
    try {
      getSystemService(NotificationManager.class).notify(NOTIFY_ID, buildNotification());
    } catch (Exception e) {
      Log.w(TAG, "Benachrichtigung: " + e);
    }
  }

  /**
   * Adds each frame's size and timings to a window of at least 5 s, logs once per window, then
   * resets every counter.
   */
  public final void updateStats(EncodedFrame frame) {
    long now = SystemClock.uptimeMillis();
    // A windowStart of 0 marks an empty window, and the first frame starts it.
    if (windowStart == 0) windowStart = now;
    windowFrames++;
    windowTiles += frame.tileCount;
    windowBytes += frame.data.length;
    diffTimeSum += frame.diffUs;
    if (frame.diffUs > diffTimeMax) diffTimeMax = frame.diffUs;
    jpegTotalUs += frame.jpegUs;
    if (frame.jpegUs > jpegMaxUs) jpegMaxUs = frame.jpegUs;
    long span = now - windowStart;
    if (span >= 5000L) {
      int w = frame.width, h = frame.height;
      // windowFrames is at least 1 here because the current frame was counted; example: 50 frames
      // with 2,621,440 bytes over 5,020 ms log 2560 KB.
      long kb = windowBytes / 1024;
      int dropped = throttledFrames;
      int q = tileEncoder.quality;
      long diffAvgUs = diffTimeSum / windowFrames;
      long jpegAvgUs = jpegTotalUs / windowFrames;
      Log.i(
          TAG,
          "takt "
              + span
              + "ms: "
              + windowFrames
              + " Bilder "
              + w
              + "x"
              + h
              + ", "
              + windowTiles
              + " Kacheln, "
              + kb
              + " KB, gestaut="
              + dropped
              + ", q="
              + q
              + ", Vergleich Ø "
              + (diffAvgUs / 1000.0)
              + " max "
              + (diffTimeMax / 1000.0)
              + " ms, JPEG Ø "
              + (jpegAvgUs / 1000.0)
              + " max "
              + (jpegMaxUs / 1000.0)
              + " ms");
      windowStart = now;
      windowFrames = 0;
      throttledFrames = 0;
      windowTiles = 0;
      windowBytes = 0;
      diffTimeSum = 0;
      diffTimeMax = 0;
      jpegTotalUs = 0;
      jpegMaxUs = 0;
    }
  }

  /**
   * Reports the capture's output width and height together with the real screen size, read the
   * same way as in computeCaptureSize.
   */
  public final Map buildStatusMap(int outW, int outH) {
    DisplayMetrics metrics = new DisplayMetrics();
    getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
    return MapsKt.mapOf(
        new Pair[] {
          new Pair("t", "start"),
          new Pair("b", outW),
          new Pair("h", outH),
          new Pair("sb", metrics.widthPixels),
          new Pair("sh", metrics.heightPixels)
        });
  }

}
