/*
 * Computes an IKOF code from values typed into a form, using Fiskal.generateIKOF, and shows the
 * code under the form. The date comes from the dialog chain DatePickerListener and
 * ConfirmListener, which write selectedDate. That value is saved under "DATE_TIME" so it survives
 * activity recreation.
 */
package eu.ralsaren.pantheonra.view.bill;

import app.money.BillingException;
import eu.ralsaren.pantheonra.businesslogic.Fiskal;
import app.money.Money;
import app.ui2.BaseActivity;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import fiscal2.FiscalException;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import java.util.Calendar;
import java.util.Date;

public class IkofCheckActivity extends BaseActivity {

    /**
     * Puts the given value in the "helpURL" extra; this activity does not read that extra, and the
     * method returns true whatever happens.
     */
    public static boolean startWithHelpUrl(Context context, String helpUrl){
        Intent intent = new Intent(context.getApplicationContext(), IkofCheckActivity.class);
        intent.putExtra("helpURL", helpUrl);
        context.startActivity(intent);

        return true;
    }

    TextView ownerView;
    TextView addressView;
    TextView idView;
    TextView taxIdView;
    TextView vatView;
    TextView dateView;
    TextView amountView;
    Button checkButton;
    /**
     * Stays null until the user confirms a date in the dialog or a saved value is restored; a null
     * date blocks the computation.
     */
    Date selectedDate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View root =  View.inflate(this, R.layout.act_ikof_check, null);

        setContentView(root);

        if(savedInstanceState!=null){
            // Restores the date picked before recreation; the text fields are not restored here.
            this.selectedDate = (Date) savedInstanceState.getSerializable("DATE_TIME");;
        }

        ownerView = (TextView) findViewById(R.id.ikof_invoice_owner);
        dateView = (TextView) findViewById(R.id.ikof_invoice_date);
        addressView = (TextView) findViewById(R.id.ikof_invoice_address);
        idView = (TextView) findViewById(R.id.ikof_invoice_number);
        taxIdView = (TextView) findViewById(R.id.ikof_store_taxid);
        vatView = (TextView) findViewById(R.id.ikof_store_vat);
        amountView = (TextView) findViewById(R.id.ikof_invoice_amount);

        dateView.setOnClickListener(new DatePickerListener(this, root));

        checkButton = (Button) findViewById(R.id.ikof_compute_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String owner = ownerView.getText().toString();
                String address = addressView.getText().toString();
                String idNumber = idView.getText().toString();
                String taxId = taxIdView.getText().toString();
                String vat = vatView.getText().toString();
                // The amount is rounded to cents and passed as a plain decimal string; with no
                // readable amount, sum stays null and counts as missing.
                Money amount = ViewHelper.readBigDecimal(root, R.id.ikof_invoice_amount);
                String sum = null;
                if(amount != null){
                    sum = amount.roundToCents().toPlainString();
                }

                // Every field and the date must be filled; otherwise only a toast is shown.
                if(Format.isEmpty(owner) || selectedDate==null ||
                        Format.isEmpty(address) || Format.isEmpty(idNumber)
                        || Format.isEmpty(taxId) || Format.isEmpty(vat) || Format.isEmpty(sum)){

                    ViewHelper.showShortToastById(R.string.ikof_field_missing);
                }else{
                    Fiskal fiscalManager = new Fiskal();
                    Calendar calendar = Calendar.getInstance();
                    try {
                        String code = fiscalManager.generateIKOF(owner, selectedDate, address, idNumber, taxId, vat, sum);
                        ViewHelper.setTextById(root, R.id.ikof_message, code);
                    } catch (BillingException e) {
                        // A failed computation is only logged, so the message field keeps its
                        // previous text.
                        e.printStackTrace();
                    } catch (FiscalException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved even when null; onCreate then restores null as well.
        savedInstanceState.putSerializable("DATE_TIME", selectedDate);
    }

}
