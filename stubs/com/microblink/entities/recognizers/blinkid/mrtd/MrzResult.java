// Stand-in for the ID-scanning SDK's MrzResult: the fields read from a document's machine-readable zone.
package com.microblink.entities.recognizers.blinkid.mrtd;

import android.os.Bundle;

import com.microblink.results.date.DateResult;

public class MrzResult {
  private final Bundle mData;

  MrzResult(Bundle data) {
    mData = data;
  }

  public String getPrimaryId() {
    return mData.getString("primaryId");
  }

  public String getSecondaryId() {
    return mData.getString("secondaryId");
  }

  public String getOpt1() {
    return mData.getString("opt1");
  }

  public String getGender() {
    return mData.getString("gender");
  }

  public DateResult getDateOfBirth() {
    return new DateResult(mData.getIntArray("dateOfBirth"));
  }

  public DateResult getDateOfExpiry() {
    return new DateResult(mData.getIntArray("dateOfExpiry"));
  }
}
