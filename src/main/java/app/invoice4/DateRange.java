/*
 * Pairs a start and an end date, unchecked for null or order.
 */
package app.invoice4;

import java.util.Date;

public class DateRange {

    Date startDate;

    Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
