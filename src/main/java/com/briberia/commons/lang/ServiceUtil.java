package com.briberia.commons.lang;

import java.util.HashMap;
import java.util.Map;

public class ServiceUtil {


  /**
   * Converts the service start parameters to a map.
   *
   * @param params the array of parameters in the form key"="value
   * @return the converted map
   */
  public static Map<String, String> convertStartParam( String[] params ) {
    // Every element must contain '='. The key is trimmed, the value is kept verbatim and may
    // itself contain '=', and a later duplicate key overwrites an earlier one.
    Map<String, String> startParams = new HashMap<String, String>();

    for (int x = 0; x < params.length; x++) {
      // Find the index of the assignment symbol
      int index = params[x].indexOf('=');

      String key = params[x].substring(0, index).trim();
      String value = params[x].substring(index + 1);

      startParams.put(key, value);
    }

    return startParams;
  }
}
