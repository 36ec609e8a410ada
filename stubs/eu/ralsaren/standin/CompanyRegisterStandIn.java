/*
 * Stand-in for the company register's SOAP service (CompReg.asmx, operation getCompRegUnit3), for tests
 * only: finds the companies it holds by tax number, name, street, post code and town in the country asked
 * for and answers them as a .NET DataSet diffgram of "responsedata" rows (an empty diffgram when none match).
 */
package eu.ralsaren.standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public class CompanyRegisterStandIn extends SoapStandIn {

    private final List<String[]> companies = new ArrayList<>();

    /** The register on 127.0.0.1:443 (the program's fixed https address). */
    public CompanyRegisterStandIn(SSLContext tls) throws IOException {
        super(443, tls, false);
    }

    /**
     * Adds a company: country (SI, HR ...), VAT prefix ("" for a company outside the VAT system), tax
     * number, registration number, full name, street, house number, post code and post.
     */
    public CompanyRegisterStandIn add(String country, String vatPrefix, String taxNumber, String regNo, String name,
                                      String street, String houseNo, String postCode, String post) {
        companies.add(new String[] {country, vatPrefix, taxNumber, regNo, name, street, houseNo, postCode, post});
        return this;
    }

    @Override
    protected String answer(String path, Element operation, String client) throws Fault {
        if (!"getCompRegUnit3".equals(operation.getLocalName())) throw new Fault("Unknown operation " + operation.getLocalName());
        String country = text(operation, "cLocalization");
        String taxNumber = text(operation, "cVATCode");
        String name = text(operation, "cName");
        String street = text(operation, "cStreet");
        String postCode = text(operation, "cPostCode");
        String post = text(operation, "cPost");
        int max = Integer.parseInt(text(operation, "nMaxRec"));
        StringBuilder rows = new StringBuilder();
        int found = 0;
        for (String[] c : companies) {
            if (found >= max) break;
            boolean match = (empty(country) || c[0].equalsIgnoreCase(country))
                    && (empty(taxNumber) || (c[1] + c[2]).equalsIgnoreCase(taxNumber) || c[2].equals(taxNumber))
                    && contains(c[4], name) && contains(c[5], street) && contains(c[7], postCode) && contains(c[8], post);
            if (!match) continue;
            rows.append("<responsedata diffgr:id=\"responsedata").append(found + 1).append("\" msdata:rowOrder=\"").append(found).append("\">")
                    .append(elements("acLocalization", c[0], "anUnit", 0, "acFullName", c[4], "acStreet", c[5], "acHouseNo", c[6],
                            "acPostCode", c[7], "acPost", c[8], "acRegNo", c[3], "acVatCode", c[2], "acVATCodePrefix", c[1],
                            "RowNumber", found + 1))
                    .append("</responsedata>");
            found++;
        }
        return "<getCompRegUnit3Response xmlns=\"http://tempuri.org/\"><getCompRegUnit3Result>"
                + "<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">"
                + "<xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\"/></xs:schema>"
                + "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">"
                + (found > 0 ? "<NewDataSet xmlns=\"\">" + rows + "</NewDataSet>" : "")
                + "</diffgr:diffgram></getCompRegUnit3Result></getCompRegUnit3Response>";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean contains(String value, String wanted) {
        return empty(wanted) || value.toLowerCase(Locale.ROOT).contains(wanted.trim().toLowerCase(Locale.ROOT));
    }
}
