/*
 * Chooses a print layout from the builder's line width and passes the work to one of three
 * abstract printing methods that subclasses supply; any other width throws a billing error. It
 * also builds a company address line from application settings, and adds the town only when the
 * country is Montenegro.
 */
package app.report;

import app.enums.Country;
import app.money.BillingException;
import app.settings.AppSettings;
import app.util.FormatUtil;

import eu.ralsaren.pantheonra.R;

public abstract class ReceiptFormatter {

    public static StringBuffer buffer = new StringBuffer();

    public void printReport(ReportBuilder builder) throws BillingException
    {
        // Only the exact widths 32, 42 and 80 are accepted. A width of 40, for example, reaches
        // the final branch and throws.
        if(builder.getWidth() == 32)
        {
            printNarrow(builder);
        }
        else if(builder.getWidth() == 42)
        {
            printMedium(builder);
        }
        else if(builder.getWidth() == 80)
        {
            printWide(builder);
        }
        else
        {
            throw new BillingException(R.string.error_unsupported_printer_model);
        }
    }

    public String buildAddress()
    {
    	StringBuilder sb = new StringBuilder();
    	{
	    	String address = AppSettings.getCompanyAddress();
	    	// A blank address is skipped. With a blank address and a Montenegro town such as X,
	    	// the result is ", X", and with neither it is an empty string.
	    	if(FormatUtil.isBlank(address) == false) {
				sb.append(address);
			}
    	}
    	{
		    if (AppSettings.getCountry() == Country.MONTENEGRO) {
		    	String city = AppSettings.getCompanyTown();
				if(FormatUtil.isBlank(city) == false) {
                    sb.append(", ");
					sb.append(city);
				}
		    }
    	}
        return sb.toString();
    }

    public abstract void printNarrow(ReportBuilder builder) throws BillingException;
    
    public abstract void printMedium(ReportBuilder builder) throws BillingException;

    public abstract void printWide(ReportBuilder builder) throws BillingException;
    
}
