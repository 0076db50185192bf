// Stand-in for the ID-scanning SDK's date result: a date read from a document, as {year, month, day}.
package com.microblink.results.date;

public class DateResult {
  private final Date mDate;

  public DateResult(int[] yearMonthDay) {
    mDate = new Date(yearMonthDay[2], yearMonthDay[1], yearMonthDay[0]);
  }

  public Date getDate() {
    return mDate;
  }
}
