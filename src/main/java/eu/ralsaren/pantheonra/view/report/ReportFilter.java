/*
 * Holds the criteria for one report query: a date range, sort order, bill category, fiscal status,
 * search text, an invoice scope and a set of boolean flags. Every field is package-private with no
 * setters, and the copy constructor duplicates a filter so a copy can be changed without touching
 * the original's fields.
 */
package eu.ralsaren.pantheonra.view.report;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.FiscalStatus;
import app.enums.PaidBillFilter;
import app.enums.ReversalType;

import java.util.Date;

public class ReportFilter {

    Date fromDate=null;
    Date toDate=null;
    ReversalType sortOrder=null;
    PaidBillFilter category=null;
    FiscalStatus status=null;
    String searchText=null;


    /**
     * Kept apart from searchText and copied with it; nothing in this class keeps the two in step.
     */
    boolean hasSearch=false;

    ReportFilter(){}
    /**
     * Copies each field one by one, so any new field must be added here or copies will get its
     * default value. Date and enum references are shared, not cloned, so changing a Date through
     * the copy also changes it in the original.
     */
    ReportFilter(ReportFilter filter){

        this.scope = filter.scope;
        this.fromDate = filter.fromDate;
        this.toDate = filter.toDate;
        this.sortOrder = filter.sortOrder;
        this.category = filter.category;
        this.status = filter.status;
        this.searchText = filter.searchText;

        this.includeArchived=filter.includeArchived;
        this.includeDeleted=filter.includeDeleted;
        this.onlyOpen=filter.onlyOpen;
        this.onlyClosed=filter.onlyClosed;
        this.showSummary=filter.showSummary;
        this.showDetails=filter.showDetails;
        this.sortDescending=filter.sortDescending;
        this.groupByDate=filter.groupByDate;
        this.hasSearch = filter.hasSearch;
    }


    InvoiceType scope;

    boolean includeArchived;
    boolean includeDeleted;
    boolean onlyOpen;
    boolean onlyClosed;

    boolean showSummary;
    boolean showDetails;
    boolean sortDescending;

    boolean groupByDate;
}
