// Stand-in for the ID-scanning SDK's Date: a day, month (1 to 12) and year.
package com.microblink.results.date;

public class Date {
  private final int mDay;
  private final int mMonth;
  private final int mYear;

  public Date(int day, int month, int year) {
    mDay = day;
    mMonth = month;
    mYear = year;
  }

  public int getDay() {
    return mDay;
  }

  public int getMonth() {
    return mMonth;
  }

  public int getYear() {
    return mYear;
  }
}
