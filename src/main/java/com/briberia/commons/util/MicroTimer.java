package com.briberia.commons.util;

/**
 * Reads a monotonic clock with microsecond resolution, for timing code.
 */
public class MicroTimer
{
  /**
   * @return the current time in microseconds, only meaningful as a difference between two calls
   */
  public static double queryTimer()
  {
    return System.nanoTime() / 1000.0;
  }
}
