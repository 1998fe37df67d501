/*
 * Drives the parts of a sharing session that have no Robolectric counterpart. zustimmen answers
 * the activity's pending consent request with the Intent from freigabe and then starts the service
 * the activity asked for. zeige pushes one Bild through the service's frame path and drains both
 * loopers, so the resulting message is already delivered when it returns. Bild supplies RGBA
 * pixels with padded rows, which exercises the encoder's row-stride handling.
 */
package com.example.browserdesk_client;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;

import app.bridge.FrameListener;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Spielt den Teil des Geraets, den Robolectric nicht hat: die Freigabe des Systems fuer die
 * Aufnahme und die Bilder des Bildschirms.
 */
public final class Geraet {
  private Geraet() {}

  /** Die Person stimmt der Aufnahme zu, und das System startet den Teilen-Dienst. */
  public static ServiceController<BildschirmTeilenDienst> zustimmen(MainActivity activity) {
    ShadowActivity schatten = shadowOf(activity);
    // The result must be delivered first: the service intent only exists afterwards, and
    // TeilenTest shows that a cancelled result starts no service.
    schatten.receiveResult(
        schatten.getNextStartedActivityForResult().intent, Activity.RESULT_OK, freigabe());
    Intent start = shadowOf(activity.getApplication()).getNextStartedService();
    ServiceController<BildschirmTeilenDienst> dienst =
        Robolectric.buildService(BildschirmTeilenDienst.class, start).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return dienst;
  }

  /** Der Bildschirm meldet ein neues Bild; null: der Reader hat keines. */
  public static void zeige(BildschirmTeilenDienst dienst, Image bild) {
    ImageReader reader = mock(ImageReader.class);
    // Every call installs a fresh reader, so the service gets exactly this Bild, or null for a
    // reader with nothing new.
    when(reader.acquireLatestImage()).thenReturn(bild);
    dienst.imageReader = reader;
    // The listener runs on the capture looper; draining that looper and then the main looper lets
    // the encoded frame reach the UI before zeige returns.
    dienst.captureHandler.post(() -> new FrameListener(dienst).onImageAvailable(reader));
    shadowOf(dienst.captureHandler.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Die Daten, die das System nach der Zustimmung zur Aufnahme zurueckgibt. */
  public static Intent freigabe() {
    Binder binder = new Binder();
    Object projektion =
        Proxy.newProxyInstance(
            Geraet.class.getClassLoader(),
            new Class<?>[] {IMediaProjection.class},
            (proxy, method, args) -> {
              // asBinder must return the binder the proxy is attached to, so a lookup through the
              // binder yields this same proxy.
              if (method.getName().equals("asBinder")) return binder;
              // Flags are handed back unchanged; every other method answers with false, 0, 0L or
              // null according to its return type.
              if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
              Class<?> typ = method.getReturnType();
              if (typ == boolean.class) return false;
              return typ == int.class ? (Object) 0 : typ == long.class ? (Object) 0L : null;
            });
    binder.attachInterface((IMediaProjection) projektion, "android.media.projection.IMediaProjection");
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    return new Intent().putExtras(extras);
  }

  /** Ein RGBA-Bild des Bildschirms, einfarbig; jede Zeile hat 8 Bytes Rand. */
  public static final class Bild extends Image {
    final int breite, hoehe;
    final ByteBuffer daten;

    public Bild(int breite, int hoehe, int farbe) {
      this.breite = breite;
      this.hoehe = hoehe;
      // Each row holds breite*4 pixel bytes plus 8 padding bytes: a width of 432 gives a row
      // stride of 1736, and 960 rows give 1,666,560 bytes.
      daten = ByteBuffer.allocate((breite * 4 + 8) * hoehe);
      mIsImageValid = true;
      fuelle(0, 0, breite, hoehe, farbe);
    }

    /** Faerbt ein Rechteck; farbe ist 0xRRGGBB. */
    public Bild fuelle(int x, int y, int b, int h, int farbe) {
      for (int j = y; j < y + h; j++) {
        for (int i = x; i < x + b; i++) {
          // Pixel (i, j) starts at j*rowStride + i*4 and is written as R, G, B, then -1 for an
          // alpha of 0xFF; for example, (300, 520) in a 432-wide image starts at 520*1736 + 1200.
          daten.position(j * (breite * 4 + 8) + i * 4);
          daten.put(new byte[] {(byte) (farbe >> 16), (byte) (farbe >> 8), (byte) farbe, -1});
        }
      }
      return this;
    }

    @Override
    public int getFormat() {
      return PixelFormat.RGBA_8888;
    }

    @Override
    public int getWidth() {
      return breite;
    }

    @Override
    public int getHeight() {
      return hoehe;
    }

    @Override
    public int getScalingMode() {
      return 0;
    }

    @Override
    public int getTransform() {
      return 0;
    }

    @Override
    public long getTimestamp() {
      return 0;
    }

    @Override
    public Plane[] getPlanes() {
      return new Plane[] {
        new Plane() {
          @Override
          public int getRowStride() {
            return breite * 4 + 8;
          }

          @Override
          public int getPixelStride() {
            return 4;
          }

          @Override
          public ByteBuffer getBuffer() {
            // Each call returns its own position and limit over the whole array, so the reader's
            // positioning never disturbs fuelle or later calls.
            return daten.duplicate().clear();
          }
        }
      };
    }

    @Override
    public void close() {}
  }
}
