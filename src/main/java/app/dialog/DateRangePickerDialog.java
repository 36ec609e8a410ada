/*
 * Lets the user choose a from/to date range held as formatted text in two fields, each of which
 * opens a DatePickerFragment when tapped. The tapped field is remembered in targetField, and
 * onDateSet writes a picked date back into it in the locale's date format. Each tap reads the
 * other field to bound the picker: the from picker stops at the to date or today, and the to
 * picker starts at the from date and stops at today. OK notifies the SimpleDialogListener chosen
 * in onAttach, which can read the strings through getFromDate and getToDate.
 */
package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import app.util.ViewHelper;

public class DateRangePickerDialog extends android.app.DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Field that the next onDateSet writes into; it is whichever of the two fields was tapped
     * last.
     */
    private TextView targetField;
    private SimpleDialogListener listener;
    /**
     * Inflated layout that the parsers and getters read fields from, so they work only after
     * onCreateView.
     */
    private View rootView;

    /**
     * Turns unparsable text into null, so callers treat bad input and empty input alike as no
     * date.
     */
    private Date parseDateOrNull(int viewId) {
        Date date;
        try {
            date = parseDate(viewId);
        } catch (ParseException e) {
            // Date does not parse correctly
            // -> empty value
            date = null;
        }
        return date;
    }
    /**
     * Parses with the system date format for the app context, the same kind of format onDateSet
     * uses to write. It returns null for a missing field or empty text and throws ParseException
     * for text not in that format.
     */
    private Date parseDate(int viewId) throws ParseException {
        Date date;
        TextView field = (TextView) rootView.findViewById(viewId);
        if( field != null && !TextUtils.isEmpty(field.getText())){
            String strDate = field.getText().toString();
            java.text.DateFormat df =
                    DateFormat.getDateFormat(PantheonRAApplication.getContext());
            date = df.parse(strDate);
        } else {
            date = null;
        }
        return date;
    }

    public DateRangePickerDialog() {
        // Empty constructor required for DialogFragment
    }

    /**
     * The title goes into the arguments so it survives recreation through the empty constructor.
     */
    public static DateRangePickerDialog newInstance(String title) {
        DateRangePickerDialog dialog = new DateRangePickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    public String getFromDate() {
        return ViewHelper.readText(rootView, R.id.from_date);
    }

    public String getToDate() {
        return ViewHelper.readText(rootView, R.id.to_date);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same precedence as the date picker: a listening target fragment wins over the activity,
        // otherwise attaching fails.
        if(getTargetFragment() instanceof SimpleDialogListener){
            this.listener = (SimpleDialogListener) getTargetFragment();
        } else if(activity instanceof SimpleDialogListener){
            this.listener = (SimpleDialogListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement IDialogSimpleListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        getDialog().setTitle(title);

        View view = inflater.inflate(R.layout.fragment_date_range_picker_dialog, container);
        rootView = view;
        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView fromDate = (TextView) view.findViewById(R.id.from_date);
        fromDate.setOnClickListener(new View.OnClickListener() {
            // Records the target field before showing the picker, so the result lands in the from
            // field.
            @Override
            public void onClick(View view) {
                targetField = (TextView) rootView.findViewById(R.id.from_date);
                // The current text becomes the initial date; an empty or unparsable field gives
                // null, so the picker opens at today. The picker's target is whatever the
                // activity's fragment manager holds under "tag_date_picker".
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                        parseDateOrNull(R.id.from_date),
                        getActivity().getFragmentManager().findFragmentByTag("tag_date_picker")
                );
                // A start date may not pass the chosen end date; with no end date, today is the
                // limit. For example, a to field reading 10 May caps the from picker at 10 May.
                if(parseDateOrNull(R.id.to_date) != null){
                    datePickerFragment.setMaxDate2(parseDateOrNull(R.id.to_date));
                } else {
                    // can not be in future
                    datePickerFragment.setMaxDate2(new Date());
                }
                datePickerFragment.show(getFragmentManager(), "DatePickerDialog");
            }
        });


        TextView toDate = (TextView) view.findViewById(R.id.to_date);
        toDate.setOnClickListener(new View.OnClickListener() {
            // Mirrors the from handler, but sends the picked date to the to field.
            @Override
            public void onClick(View view) {
                targetField = (TextView) rootView.findViewById(R.id.to_date);
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                        parseDateOrNull(R.id.to_date),
                        getActivity().getFragmentManager().findFragmentByTag("tag_date_picker")
                );
                // With an empty from field this stores null, which onCreateDialog skips, so there
                // is no lower bound; the dialog is not built yet, so the live-picker branch is not
                // taken.
                datePickerFragment.setMinDate2(parseDateOrNull(R.id.from_date));
                // can not be in future
                datePickerFragment.setMaxDate2(new Date());
                datePickerFragment.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        Button ok = (Button) view.findViewById(R.id.buttonOk);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before dismiss, while rootView still holds the two fields
                // for getFromDate and getToDate.
                if(listener != null){
                    listener.onConfirm(DateRangePickerDialog.this);
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDateSet(DatePicker fragment, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        // Without a tapped field there is nowhere to put the date, so it is dropped.
        if(targetField != null) {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            targetField.setText(dateFormat.format(c.getTime()));
        }
    }
}
