// Stand-in for the SupportedDatePickerDialog library (not served): the platform DatePickerDialog,
// whose theme picks the spinner mode.
package com.ibotta.android.support.pickerdialogs;

import android.app.DatePickerDialog;
import android.content.Context;

public class SupportedDatePickerDialog extends DatePickerDialog {
  public SupportedDatePickerDialog(Context context, int themeResId, OnDateSetListener listener,
                                   int year, int monthOfYear, int dayOfMonth) {
    super(context, themeResId, listener, year, monthOfYear, dayOfMonth);
  }
}
