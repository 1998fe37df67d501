/*
 * Immutable capture size in pixels plus the density handed to the virtual display.
 */
package model;

public final class ScreenGeometry {
  public final int width, height, densityDpi;

  public ScreenGeometry(int width, int height, int densityDpi) {
    this.width = width;
    this.height = height;
    this.densityDpi = densityDpi;
  }
}
