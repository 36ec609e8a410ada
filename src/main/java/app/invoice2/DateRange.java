/*
 * Holds a pair of dates, from and to, stored exactly as passed in.
 */
package app.invoice2;

import java.util.Date;

public class DateRange {
  Date from;
  Date to;

  public DateRange(Date from, Date to) {
    this.from = from;
    this.to = to;
  }
}
