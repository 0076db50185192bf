/*
 * Opens the date picker module under its JS name and drives the dialog it shows. The tests check
 * that the dialog opens in spinner mode on the given date with the given limits, and that pressing
 * OK resolves the promise with the chosen date as strings. The main looper is idled after each
 * click, before the promise is read.
 */
package com.dalnobex.app.datepicker;

import static com.dalnobex.app.TestApp.Calls.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;

import com.dalnobex.app.TestApp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DatepickerModuleTest {

  private static Map<String, Object> picked(String year, String month, String day) {
    Map<String, Object> map = new HashMap<>();
    map.put("action", "dateSetAction");
    map.put("year", year);
    map.put("month", month);
    map.put("day", day);
    return map;
  }

  @Test
  public void opensSpinnerOnTheLocalDayWithLimitsAndResolvesThePickedDate() throws Exception {
    TestApp.launch();
    Calendar date = Calendar.getInstance();
    // 23:30 local time is close enough to midnight that a conversion through another time zone
    // could land on a different day; the picker must still show March 7.
    date.set(2021, Calendar.MARCH, 7, 23, 30);
    // Limits are 40 days either side of the date. The long literal keeps 40 × 86400000 =
    // 3,456,000,000 from overflowing int, and the values are doubles because JS numbers reach Java
    // as doubles.
    double min = date.getTimeInMillis() - 40L * 86400000;
    double max = date.getTimeInMillis() + 40L * 86400000;
    TestApp.Calls promise = new TestApp.Calls();

    ((DatepickerModule) TestApp.module("SupportedDatePicker")).open(
        TestApp.js("date", (double) date.getTimeInMillis(), "minDate", min, "maxDate", max), promise);

    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    DatePicker picker = dialog.getDatePicker();
    assertEquals(DatePicker.MODE_SPINNER, picker.getMode());
    // Calendar months count from 0, so March is 2.
    assertEquals(of(2021, 2, 7), of(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    // The limits are handed to the picker unchanged, to the millisecond.
    assertEquals((long) min, picker.getMinDate());
    assertEquals((long) max, picker.getMaxDate());

    picker.updateDate(2021, Calendar.APRIL, 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The picked date comes back as strings with the 0-based month, so April 1, 2021 gives year
    // "2021", month "3" and day "1".
    assertEquals(of("resolve", picked("2021", "3", "1")), promise.only());
  }

  @Test
  public void opensWithoutDateOrLimitsAndRejectsWithoutActivity() throws Exception {
    // No activity has been launched yet, so open rejects; only the "reject" tag is checked.
    TestApp.Calls promise = new TestApp.Calls();
    ((DatepickerModule) TestApp.module("SupportedDatePicker")).open(TestApp.js(), promise);
    assertEquals("reject", promise.only().get(0));

    TestApp.launch();
    promise = new TestApp.Calls();

    ((DatepickerModule) TestApp.module("SupportedDatePicker")).open(TestApp.js(), promise);

    DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getDatePicker().updateDate(1999, Calendar.DECEMBER, 31);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // December comes back as month "11".
    assertEquals(of("resolve", picked("1999", "11", "31")), promise.only());
  }
}
