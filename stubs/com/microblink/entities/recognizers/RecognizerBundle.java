// Stand-in for the ID-scanning SDK's RecognizerBundle: the scan activity's result intent carries one
// Bundle per recognizer, under the recognizer's class name, and loadFromIntent fills their results.
package com.microblink.entities.recognizers;

import android.content.Intent;

public class RecognizerBundle {
  private final Recognizer<?>[] mRecognizers;

  public RecognizerBundle(Recognizer<?>... recognizers) {
    mRecognizers = recognizers;
  }

  public void loadFromIntent(Intent intent) {
    for (Recognizer<?> recognizer : mRecognizers) {
      recognizer.loadResult(intent.getBundleExtra(recognizer.getClass().getName()));
    }
  }
}
