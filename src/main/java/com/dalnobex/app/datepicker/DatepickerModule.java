/*
 * Exposes a spinner-style date dialog to React Native under the name SupportedDatePicker and
 * returns the picked date through a promise. open first turns the JavaScript options into a Bundle
 * with createBundleArguments. It then builds the dialog on the current activity, with the initial
 * day taken from that Bundle or from today, applies the optional min and max bounds, and shows it.
 * Picking a date resolves the promise with year, month and day as strings, and an exception or
 * error while building or showing the dialog rejects it.
 */
package com.dalnobex.app.datepicker;

import android.os.Bundle;
import android.widget.DatePicker;

import com.dalnobex.app.R;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.ibotta.android.support.pickerdialogs.SupportedDatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatepickerModule extends ReactContextBaseJavaModule {

  public DatepickerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void open(ReadableMap options, final Promise thePromise) {
    Bundle args = this.createBundleArguments(options);

    // Without a "date" option, the dialog opens on today.
    Calendar today = Calendar.getInstance();

    try {
      SupportedDatePickerDialog datePickerDialog = new SupportedDatePickerDialog(
        getCurrentActivity(),
        R.style.SpinnerDatePickerDialog,
        new SupportedDatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int month, int day) {
            WritableMap params = new WritableNativeMap();
            params.putString("action", "dateSetAction");

            // Month is zero-based, as DatePicker reports it, so picking March sends "2"; all three
            // values are sent as strings, not numbers.
            params.putString("year", String.valueOf(year));
            params.putString("month", String.valueOf(month));
            params.putString("day", String.valueOf(day));

            thePromise.resolve(params);
          }
        },
        args.getInt("year", today.get(Calendar.YEAR)),
        args.getInt("month", today.get(Calendar.MONTH)),
        args.getInt("day", today.get(Calendar.DAY_OF_MONTH))
      );

      DatePicker picker = datePickerDialog.getDatePicker();

      // Bounds are set only when given, because Bundle.getLong returns 0 for a missing key, which
      // would pin the bound at the epoch.
      if (args.containsKey("minDate")) {
        picker.setMinDate(args.getLong("minDate"));
      }

      if (args.containsKey("maxDate")) {
        picker.setMaxDate(args.getLong("maxDate"));
      }

      datePickerDialog.show();
    }
    catch (Exception | Error e) {
      // Also reached with no current activity, when the dialog cannot be built.
      thePromise.reject(e);
    }
  }

  /**
   * Copies each option into the Bundle only when it is present and non-null, so open can tell a
   * missing value from a given one.
   */
  private Bundle createBundleArguments (ReadableMap options) {
    Bundle args = new Bundle();

    if (options.hasKey("date") && !options.isNull("date")) {
      // JavaScript numbers arrive as doubles of milliseconds since the epoch; the cast drops any
      // fraction, and the fields are read in the device's default time zone, so one instant can
      // fall on a different calendar day in another zone.
      Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

      calendar.setTime(new Date((long) options.getDouble("date")));

      args.putInt(
        "year", calendar.get(Calendar.YEAR)
      );

      args.putInt(
        "month", calendar.get(Calendar.MONTH)
      );

      args.putInt(
        "day", calendar.get(Calendar.DAY_OF_MONTH)
      );
    }

    // minDate and maxDate are kept as raw millisecond timestamps and passed unchanged to
    // DatePicker.setMinDate and setMaxDate.
    if (options.hasKey("minDate") && !options.isNull("minDate")) {
      args.putLong(
        "minDate",
        (long) options.getDouble("minDate")
      );
    }

    if (options.hasKey("maxDate") && !options.isNull("maxDate")) {
      args.putLong(
        "maxDate",
        (long) options.getDouble("maxDate")
      );
    }

    if (options.hasKey("mode") && !options.isNull("mode")) {
      args.putString(
        "mode",
        options.getString("mode")
      );
    }

    return args;
  }

  @Override
  public String getName() {
    return "SupportedDatePicker";
  }
}
