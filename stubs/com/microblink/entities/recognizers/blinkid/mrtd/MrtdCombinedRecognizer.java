// Stand-in for the ID-scanning SDK's MrtdCombinedRecognizer: reads both sides of an ID document.
package com.microblink.entities.recognizers.blinkid.mrtd;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.microblink.entities.recognizers.Recognizer;
import com.microblink.image.Image;

public class MrtdCombinedRecognizer extends Recognizer<MrtdCombinedRecognizer.Result> {
  private boolean mReturnFullDocumentImage;

  public void setReturnFullDocumentImage(boolean returnFullDocumentImage) {
    mReturnFullDocumentImage = returnFullDocumentImage;
  }

  @Override
  protected Result createResult(Bundle data) {
    return new Result(data, mReturnFullDocumentImage);
  }

  public static class Result extends Recognizer.Result {
    private final MrzResult mMrzResult;
    private final Image mFront;
    private final Image mBack;

    Result(Bundle data, boolean withImages) {
      super(data);
      mMrzResult = new MrzResult(data);
      mFront = withImages ? new Image((Bitmap) data.getParcelable("frontImage")) : null;
      mBack = withImages ? new Image((Bitmap) data.getParcelable("backImage")) : null;
    }

    public MrzResult getMrzResult() {
      return mMrzResult;
    }

    public Image getFullDocumentFrontImage() {
      return mFront;
    }

    public Image getFullDocumentBackImage() {
      return mBack;
    }
  }
}
