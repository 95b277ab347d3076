package com.selnevio.kahuna.util;

/**
 * Camera capture formats offered by the call dashboard; the first one is the default.
 */
public enum Resolution {
  /**
   * Order matters: values()[0] is the format LocalMediaRenderer starts capturing at.
   */
  HD(1280, 720, 30),
  FULL_HD(1920, 1080, 30),
  VGA(640, 480, 30),
  QVGA(320, 240, 15);

  public final int WIDTH;
  public final int HEIGHT;
  public final int FPS;

  Resolution(int width, int height, int fps) {
    WIDTH = width;
    HEIGHT = height;
    FPS = fps;
  }

  /** Shown in the spinner. */
  @Override
  public String toString() {
    // For example, HD shows as "1280x720@30".
    return String.format("%sx%s@%s", WIDTH, HEIGHT, FPS);
  }
}
