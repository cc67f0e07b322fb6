// Stand-in for the maker's utilities: an ISO-8601 duration such as PT5M in milliseconds.
package com.lanbelor.generalpurpose.utils;

import java.time.Duration;

public final class SUtil {

  public static long toMillis(String duration) {
    return Duration.parse(duration).toMillis();
  }
}
