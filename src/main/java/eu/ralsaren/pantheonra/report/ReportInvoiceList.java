/*
 * Loads a page of invoice rows from the local database and turns them into string maps for a list
 * screen. Callers run reportQuery or filterQuery first, since both fill the shared items list that
 * prepareForGUI reads. filterQuery adds a WHERE condition for each filter that is given and binds
 * its argument in the same order, then copies each cursor row into a StavkaInvoica. prepareForGUI
 * maps each row to display columns and icon resource ids. The printer-width hooks add no invoice
 * lines.
 */
package eu.ralsaren.pantheonra.report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.enums.CancelledFilter;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.FiscalledFilter;
import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.OpenFilter;
import eu.ralsaren.pantheonra.enums.PaidFilter;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Izlistavanje racuna i storna racuna
 */
public class ReportInvoiceList extends BaseReport {
    //---------------------------------------------------------------------------------------------
    //--- FIELDS
    //---------------------------------------------------------------------------------------------
    public ArrayList<StavkaInvoica> items;

    //---------------------------------------------------------------------------------------------
    //--- QUERY METHODS
    //---------------------------------------------------------------------------------------------
    public void reportQuery(InvoiceType aType, long aNo, long anOffset){
        // Filters only by type and pages by count and offset. A null type lists every type.
        filterQuery(aType, null, null, null, null, null, null, aNo, anOffset, null, null);
    }

    public void filterQuery(InvoiceType aType, Date aDateFrom, Date aDateTo,
                            INamed aFilterBoxCanceled, INamed aFilterBoxPaid,
                            INamed aFilterBoxFiskaled,  String aPartnerName, long aNum, long anOffset,
                            String anIdFrom, String anIdTo){
        // Each call replaces the list, so results from an earlier query are dropped rather than
        // appended to.
        items = new ArrayList<>();
        DbSession s = DbSession.getSession();
        ArrayList<String> args = new ArrayList<>();
        // The placeholders must stay in the same order as the args.add calls below, or values bind
        // to the wrong columns. The date bounds use strict comparisons, so rows exactly on a bound
        // are excluded. LIMIT and OFFSET are spliced in as numbers rather than bound. The LEFT
        // JOINs keep invoices that have no partner or no package link; their partner and package
        // columns come back null.
        String sql = "  SELECT i.invoice_id, i.invoice_uts, i.invoice_num, i.invoice_type " +
                "      ,p.name partner_name, i.total_amount, i.total_amount_with_tax " +
                "      ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled, i.invoice_ref, s.exchange_package_id, p.partner_id " +
                "  FROM tRA_Move i " +
                "  LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id " +
                "  LEFT JOIN tRA_LinkPackageInvoice  s ON s.invoice_id=i.invoice_id " +
                "WHERE " + (aType == null ? "1=1" : "i.invoice_type = ?") +
                (aDateFrom == null ? "" : " AND i.invoice_uts > ? ") +
                (aDateTo == null ? "" : " AND i.invoice_uts < ? ") +
                ((aFilterBoxCanceled == null || aFilterBoxCanceled == CancelledFilter.Blank)? "" : " AND i.is_canceled = ? ") +
                ((aFilterBoxPaid == null || aFilterBoxPaid == PaidFilter.Blank || aFilterBoxPaid==OpenFilter.Blank)? "" : " AND i.is_paid = ? ") +
                ((aFilterBoxFiskaled == null || aFilterBoxFiskaled == FiscalledFilter.Blank) ?
                        "" : (" AND (i.jir_code " +
                        (aFilterBoxFiskaled==FiscalledFilter.No?" IS NULL OR length(i.jir_code) = 0) " :
                                " IS NOT NULL AND length(i.jir_code) > 0) "))) +
                (aPartnerName == null ? "" : " AND p.name LIKE ? ") +
                (anIdFrom == null ? "" : "AND i.invoice_num >= ?") +
                (anIdTo == null ? "" : "AND i.invoice_num <= ?") +
                " ORDER BY i.invoice_uts DESC LIMIT " + aNum + " OFFSET " + anOffset ;
        // The type condition, when given, comes first, so its argument goes first.
        if(aType != null) args.add(aType.getCode());
        if(aDateFrom != null) args.add(Format.sqlDate(aDateFrom));
        if(aDateTo != null) args.add(Format.sqlDate(aDateTo));
        if(aFilterBoxCanceled != null && aFilterBoxCanceled != CancelledFilter.Blank)
            args.add(Format.sqlBoolean(aFilterBoxCanceled==CancelledFilter.Yes));
        // For cash receipts the paid box holds an OpenFilter value, otherwise a PaidFilter. The
        // bound value is true only when the box is Yes.
        if(aFilterBoxPaid != null &&
                (aType==InvoiceType.CASH_RECEIPT?
                        aFilterBoxPaid != OpenFilter.Blank :
                        aFilterBoxPaid != PaidFilter.Blank))
            args.add(Format.sqlBoolean(aType==InvoiceType.CASH_RECEIPT? (aFilterBoxPaid==OpenFilter.Yes) : (aFilterBoxPaid==PaidFilter.Yes)));

        // Wrapping the name in % makes LIKE match it anywhere in the partner name.
        if(aPartnerName != null) args.add("%" + aPartnerName + "%");
        if(anIdFrom !=null) args.add(anIdFrom);
        if(anIdTo !=null) args.add(anIdTo);

        // toArray with an empty array returns a new String array sized to the argument count.
        String[] param = {};
        param = args.toArray(param);

        // moveToFirst returns false on an empty result, so the loop is skipped and items stays
        // empty.
        Cursor c = s.soloDb().rawQuery(sql, param);
        boolean res = c.moveToFirst();
        while (res) {
            StavkaInvoica values = new StavkaInvoica();
            values.invoice_id  = DbUtil.getLong   (c, "invoice_id");
            values.invoice_uts = DbUtil.getDate   (c, "invoice_uts");
            values.invoice_num = DbUtil.getString (c, "invoice_num");
            values.total_amount           = DbUtil.getBDecimal0(c, "total_amount");
            values.total_amount_with_tax  = DbUtil.getBDecimal0(c, "total_amount_with_tax");
            values.is_canceled = DbUtil.getBoolean(c, "is_canceled");
            values.invoice_type = InvoiceType.fromCode(DbUtil.getString(c, "invoice_type"));
            values.partner_name = DbUtil.getString(c, "partner_name");
            values.is_payed= DbUtil.getBoolean(c, "is_paid");
            String zki = DbUtil.getString(c, "zki_code");
            String jir = DbUtil.getString (c, "jir_code");
            // The row counts as fiscalised only when both the ZKI and JIR codes are non-empty; a
            // null or blank value in either leaves it false.
            values.is_fiskaled = !Format.isEmpty(zki) && !Format.isEmpty(jir);
            values.invoice_ref = DbUtil.getString(c, "invoice_ref");
            // scan_id is non-null only when the invoice has a row in the package link table.
            values.scan_id = DbUtil.getLong(c, "exchange_package_id");
            values.partner_id = DbUtil.getLong(c, "partner_id");
            items.add(values);
            res = c.moveToNext();
        }
        // The cursor is closed after the last row so the database handle is released.
        c.close();
    }

    /**
     * The 32-column and 42-column layouts add nothing for this report.
     */
    @Override
    public void prepareFor32(ReportBuilder aReport) {
        ; //nothing
    }

    @Override
    public void prepareFor42(ReportBuilder aReport) {
        ; //nothing
    }

    //---------------------------------------------------------------------------------------------

    public ArrayList<HashMap<String, String>> prepareForGUI() {
        // Each map uses keys column0 onward. The icon columns hold a drawable resource id as a
        // string, or "0" where no icon is shown.
        ArrayList<HashMap<String, String>> fillMaps = new ArrayList<>();
        // za SLOVENIA se ikonica za nefiskalizirane racune prikazuje tek od 2015-12-01
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, and only the date fields are set, so the hour and
        // minutes keep the current clock time.
        cal.set(2015, 11, 1);
        // Outside Slovenia this stays null, and every unfiscalised invoice gets the upload icon.
        final Date fiskalnoStartDate = AppSettings.getCountry() == Country.SLOVENIA ? cal.getTime() : null;// null ne filtrira nista

        for (StavkaInvoica p : items) {
            HashMap<String, String> map = new HashMap<>();
            map.put("column0", String.valueOf(p.invoice_id));
            map.put("column1", Format.localDateTime(p.invoice_uts));
            map.put("column2", p.invoice_num);
            if (p.is_canceled) {
                map.put("column4", Integer.toString(R.drawable.ic_menu_stop_red2));
            } else {
                map.put("column4", String.valueOf(0));
            }
            if (p.is_payed) {
                map.put("column5", Integer.toString(R.drawable.ic_check));
            } else {
                map.put("column5", Integer.toString(R.drawable.ic_not_paid));
            }
            // Only INVOICE and VKR rows can get the red upload icon, and only when the license is
            // valid for the country. All other rows show the check icon.
            if( ((p.invoice_type == InvoiceType.INVOICE) || (p.invoice_type == InvoiceType.VKR)) && (!p.is_fiskaled) && AppSettings.isLicenseValidForCountry()) {
                // after is strict, so an invoice at or before the start date gets no column6 entry
                // at all.
                if(fiskalnoStartDate == null || p.invoice_uts.after(fiskalnoStartDate))
                    map.put("column6", Integer.toString(R.drawable.ic_menu_upload_red));
                // else ne prikazujem nikakvu ikonicu
            } else {
                map.put("column6", Integer.toString(R.drawable.ic_check));
            }
            if (p.partner_id != null) {
                // The partner name is masked as *** when the current user lacks the is_gdpr flag
                // and the partner's GDPR check returns true. The partner is loaded once per row
                // that has a partner id.
                if (!Login.getCurrentUser().is_gdpr && Partner.get(p.partner_id).checkGDPRPermission())      {
                    map.put("column7","***");
                }
                else map.put("column7", p.partner_name);
            } else {
                map.put("column7", p.partner_name);
            }
            map.put("column8", Format.localCurrency(p.total_amount));
            map.put("column9", Format.localCurrency(p.total_amount_with_tax));
            map.put("column10", p.invoice_ref);
            if (p.scan_id != null) {
                map.put("column11", Integer.toString(R.drawable.ic_scan_grey));
            } else {
                map.put("column11",String.valueOf(0));
            }

            fillMaps.add(map);
        }
        return fillMaps;
    }

    /**
     * Sets the width to 48 and then reuses the 42-column hook, which adds no lines, so only the
     * width change applies.
     */
    @Override
    public void prepareFor80(ReportBuilder aReport) {
        aReport.resetWidth(48);
        prepareFor42(aReport);
    }

    /**
     * One listed invoice row, filled from a single cursor row by filterQuery. partner_id and
     * scan_id are null when the joined partner or package row is missing.
     */
    public class StavkaInvoica {
        public Long               invoice_id;
        public Date                invoice_uts;
        public InvoiceType  invoice_type;
        public String             invoice_num;
        public Long               partner_id;
        public String             partner_name;
        public String             invoice_ref;
        public BDecimal         total_amount;
        public BDecimal         total_amount_with_tax;
        public boolean                is_canceled;
        public boolean                is_fiskaled;
        public boolean                is_payed;
        public Long               scan_id;
    }
}
