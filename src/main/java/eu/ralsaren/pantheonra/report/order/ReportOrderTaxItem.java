/*
 * Builds a per-tax summary for one order and renders it as a fixed-width text table at three print
 * widths. reportQuery runs one grouped SQL query over the order's tax lines. It fills items with
 * one Porez per tax reference and rate and adds up two running totals. The prepareFor32,
 * prepareFor42 and prepareFor80 methods then read items to lay out a header, one row per tax and
 * closing rules through a ReportBuilder. reportQuery or one of the test methods has to run before
 * any prepare method, because items stays null until one of them assigns it.
 */
package eu.ralsaren.pantheonra.report.order;

import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.ReportBuilder;

import java.util.ArrayList;

public class ReportOrderTaxItem extends BaseReport
{
	
	/**
	 * One summary row: stopa is the tax factor times 100 (factor 0.25 gives 25), osnovica and
	 * iznos_poreza are summed base and tax amounts, and price_with_tax is their sum.
	 */
	public class Porez
	{
		public String tax_ref;
		public BDecimal stopa;        /* Stopa poreza */
		public BDecimal osnovica;     /* Osnovica za porez */
		public BDecimal iznos_poreza; /* Iznos poreza */
		public BDecimal price_with_tax;
	}
	
	/**
	 * A null orderId selects the order with the highest order_id. Each call replaces items and
	 * both totals, so results from an earlier call never carry over.
	 */
	public void reportQuery(Long orderId)
	{
		items = new ArrayList<Porez>();
		totalIznosPoreza = BDecimal.ZERO;
		totalIznosSaPorezom = BDecimal.ZERO;

		String qry =
				"SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, " +
				"sum(base_amount)+sum(tax_amount) price_with_tax " +	  
				"FROM tRA_Order i " +
					"JOIN tRA_MoveTax it on i.order_id=it.invoice_id " +
					"JOIN tRA_SetTax t on t.tax_id=it.tax_id ";

        // The argument array must match the number of '?' placeholders in the query. The else
        // branch uses a subquery with no placeholder, so it passes null instead.
        String[] args = new String[1];
        if (orderId!=null)
        {
            qry += "WHERE i.order_id=? ";
            args[0] = Long.toString(orderId);
        }
        else
        {
            qry += "WHERE i.order_id=(SELECT MAX(order_id) FROM tRA_Order) ";
            args = null;
        }
        // Grouping by tax_ref and scaled rate merges lines that share the same tax and rate. For
        // example, bases of 100 and 50 at factor 0.25 become one row with osnovica 150 and
        // iznos_poreza 37.5.
        qry += "GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref";
        
		DbSession sess = DbSession.getSession();
        // The tax lines are linked to the order by matching tRA_MoveTax.invoice_id against
        // order_id.
        Cursor c = sess.soloDb().rawQuery(qry, args);

		// moveToFirst returns false on an empty result, so the loop body never runs; items stays
		// empty and both totals stay zero.
		boolean more = c.moveToFirst();
		while (more)
		{
			Porez pz = new Porez();
			pz.tax_ref = c.getString(c.getColumnIndex("tax_ref"));
			pz.stopa = DbUtil.getBDecimal0 (c, "stopa");
			pz.osnovica = DbUtil.getBDecimal0(c, "osnovica");
			pz.iznos_poreza = DbUtil.getBDecimal0(c, "iznos_poreza");
			pz.price_with_tax = DbUtil.getBDecimal0(c, "price_with_tax");
			items.add(pz);
			
			// The totals re-read the same columns stored in the row. For rows with price_with_tax
			// of 125 and 62.5, totalIznosSaPorezom ends at 187.5.
			BDecimal i  = DbUtil.getBDecimal0(c, "iznos_poreza");
			BDecimal s	= DbUtil.getBDecimal0(c, "price_with_tax");
						
			totalIznosPoreza = totalIznosPoreza.add(i);
			totalIznosSaPorezom = totalIznosSaPorezom.add(s);
			
			more = c.moveToNext();			
		}
		c.close();
	}
	
	public ArrayList<Porez> items;
	public BDecimal totalIznosPoreza;
	public BDecimal totalIznosSaPorezom;
	
	/**
	 * Fills items and totals with fixed sample values instead of querying, then renders them
	 * through the matching prepare method.
	 */
	public void testPrepareFor32(ReportBuilder rb)
	{
		items = new ArrayList<Porez>();
		
		Porez pz = new Porez();
		pz.tax_ref = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
		pz.stopa = new BDecimal(12.34);
		pz.osnovica  = new BDecimal(1234.56);
		pz.iznos_poreza = new BDecimal(1234.56);
		
		items.add(pz);
		
		totalIznosPoreza = new BDecimal(1234.56);
		totalIznosSaPorezom = new BDecimal(1234.56);
		
		prepareFor32(rb);		
	}
	public void testPrepareFor42(ReportBuilder rb)
	{
		items = new ArrayList<Porez>();
		
		Porez pz = new Porez();
		pz.tax_ref = "ABCDEFGHIJKLMNOPQRSTUVXYZČĆŽŠĐčćžšđ";
		pz.stopa = new BDecimal(1234.56);
		pz.osnovica  = new BDecimal(1234567.89);
		pz.iznos_poreza = new BDecimal(123456789.01);
		
		items.add(pz);
		
		totalIznosPoreza = new BDecimal(123456789.01);
		totalIznosSaPorezom = new BDecimal(123456789.01);
		
		prepareFor42(rb);		
	}
	/**
	 * The column widths 12 + 10 + 10 add up to the 32-character line. Each row shows only the tax
	 * reference, base and tax amount; the rate and price_with_tax are not printed.
	 */
	@Override
	public void prepareFor32(ReportBuilder rb)
	{
        rb.addLine();
        
        String ln = "";
        ln += ReportBuilder.padRight(rb.getString(R.string.report_tax_type_short), 12);
        ln += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax_short), 10);
        ln += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount_short), 10);
        rb.addText(ln);
        
        rb.addLine();
        for (Porez p : items)
        {
			ln = "";	
			ln = rb.textBoxExpandable(ln, p.tax_ref, 12);
			ln = rb.currencyBox(ln, p.osnovica, 10);
			ln = rb.currencyBox(ln, p.iznos_poreza, 10);
			rb.addRtrimmedText(ln);
        }
        
        rb.addDoubleLine();
	}
	/**
	 * The columns are widened to 18 + 12 + 12, which makes 42 characters, and the full-length
	 * label strings replace the short ones.
	 */
	@Override
	public void prepareFor42(ReportBuilder rb)
	{
        rb.addLine();
        
        String ln = "";
        ln += ReportBuilder.padRight(rb.getString(R.string.report_tax_type), 18);
        ln += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax), 12);
        ln += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount), 12);
        rb.addText(ln);
        
        rb.addLine();
        for (Porez p : items)
        {
			ln = "";	
			ln = rb.textBoxExpandable(ln, p.tax_ref, 18);
			ln = rb.currencyBox(ln, p.osnovica, 12);
			ln = rb.currencyBox(ln, p.iznos_poreza, 12);
			rb.addRtrimmedText(ln);
        }
        
        rb.addDoubleLine();
	}
	/**
	 * The columns 20 + 14 + 14 make 48 characters, and the dash and equals rules are drawn at that
	 * same 48. The table therefore sits at the left of the 80-column page instead of spanning it.
	 */
	@Override
	public void prepareFor80(ReportBuilder rb)
	{
        String ln = "";
        ln += ReportBuilder.padRight(rb.getString(R.string.report_tax_type_short), 20);
        ln += ReportBuilder.padLeft(rb.getString(R.string.report_price_without_tax_short), 14);
        ln += ReportBuilder.padLeft(rb.getString(R.string.report_tax_amount_short), 14);
        rb.addText(ln);
        
        rb.addText(ReportBuilder.getPadding("-", 48));
		
        for (Porez p : items)
        {
			ln = "";	
			ln = rb.textBoxExpandable(ln, p.tax_ref, 20);
			ln = rb.currencyBox(ln, p.osnovica, 14);
			ln = rb.currencyBox(ln, p.iznos_poreza, 14);
			rb.addRtrimmedText(ln);
        }
        
        rb.addText(ReportBuilder.getPadding("=", 48));	}
}
