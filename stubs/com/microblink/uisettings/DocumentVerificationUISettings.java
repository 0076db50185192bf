// Stand-in for the ID-scanning SDK's settings of its scan activity: they carry the recognizers.
package com.microblink.uisettings;

import com.microblink.entities.recognizers.RecognizerBundle;

public class DocumentVerificationUISettings {
  private final RecognizerBundle mRecognizerBundle;

  public DocumentVerificationUISettings(RecognizerBundle recognizerBundle) {
    mRecognizerBundle = recognizerBundle;
  }
}
