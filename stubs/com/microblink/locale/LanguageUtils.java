// Stand-in for the ID-scanning SDK's LanguageUtils: the language of a scan UI that is not written.
package com.microblink.locale;

import android.content.Context;

public class LanguageUtils {
  public static void setLanguageAndCountry(String language, String country, Context context) {
  }
}
