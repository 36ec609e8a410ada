/*
 * A framework dialog with two text fields for the start and end of a date range; tapping either
 * field opens a DatePickerDialogFragment bounded by the other field and by today. mDateText
 * remembers which field was tapped, and onDateSet writes the picked date into it in the locale's
 * date format, which getDateFromView later parses back to compute bounds. OK notifies an
 * IDialogSimpleListener host and dismisses; the host reads the range as text through getFromDate
 * and getToDate.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.app.Activity;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateRangePickerDialogFragment extends DialogFragment implements OnDateSetListener {
    /**
     * Kept so the click handlers and parse helpers can find the two fields after onCreateView
     * returns.
     */
    private View mView;
    /**
     * The field that the next onDateSet writes into; it stays null until a field is tapped, and
     * until then onDateSet does nothing.
     */
    private TextView mDateText;

    private IDialogSimpleListener mListener;

    private static final String STATE_TITLE = "title";
    private static final String TAG_DATE_PICKER = "tag_date_picker";

    public static DateRangePickerDialogFragment getInstance(String title) {
        DateRangePickerDialogFragment fragment = new DateRangePickerDialogFragment();
        Bundle arg = new Bundle();
        arg.putString(STATE_TITLE, title);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof IDialogSimpleListener) {
            mListener = (IDialogSimpleListener) getTargetFragment();
        } else {
            if (activity instanceof IDialogSimpleListener) {
                mListener = (IDialogSimpleListener) activity;
            } else {
                throw new ClassCastException(activity.toString()
                        + " must implement IDialogSimpleListener");
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = getArguments().getString(STATE_TITLE);

        getDialog().setTitle(title);

        View rootView = inflater.inflate(R.layout.fragment_date_range_picker_dialog, container);
        mView = rootView;

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView fromDate = (TextView) rootView.findViewById(R.id.from_date);
        fromDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDateText = (TextView) mView.findViewById(R.id.from_date);

                // The target is whatever fragment sits under TAG_DATE_PICKER in the activity's
                // fragment manager; when none is found the picker has no target and falls back to
                // the activity as its listener.
                DatePickerDialogFragment f = DatePickerDialogFragment.getInstance(getDateFromView(R.id.from_date),
                        DateRangePickerDialogFragment.this.getActivity().getFragmentManager().findFragmentByTag(TAG_DATE_PICKER));
                // The start date may not pass the chosen end date; with no end date set, the upper
                // bound is today.
                if (getDateFromView(R.id.to_date) != null) {
                    f.setMaxDate(getDateFromView(R.id.to_date));
                } else {
                    f.setMaxDate(new Date());
                }
                f.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        TextView toDate = (TextView) rootView.findViewById(R.id.to_date);
        toDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mDateText = (TextView) mView.findViewById(R.id.to_date);

                DatePickerDialogFragment f = DatePickerDialogFragment.getInstance(getDateFromView(R.id.to_date),
                        DateRangePickerDialogFragment.this.getActivity().getFragmentManager().findFragmentByTag(TAG_DATE_PICKER));
                // The end date may not precede the start date and may not pass today.
                f.setMinDate(getDateFromView(R.id.from_date));
                f.setMaxDate(new Date());
                f.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        Button btnOk = (Button) rootView.findViewById(R.id.buttonOk);
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDialogPositiveClick(DateRangePickerDialogFragment.this);
                }
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The Calendar starts at the current moment, so only year, month and day change and the
        // time of day is kept; monthOfYear is zero-based, matching Calendar.
        Calendar c = Calendar.getInstance();
        c.set(year, monthOfYear, dayOfMonth);

        if (mDateText != null) {
            mDateText.setText(DateFormat.getDateFormat(getActivity()).format(c.getTime()));
        }
    }

    /**
     * Returns null both for an empty field and for text the locale format cannot parse, so callers
     * treat either case as no bound.
     */
    private Date getDateFromView(int viewId) {
        Date result = null;
        try {
            result = getDateFromViewNotNull(viewId);
        } catch (ParseException e) {
            // Ignore
        }
        return result;
    }

    /**
     * Returns null when the view is missing or its text is empty, and throws ParseException for
     * text that does not parse.
     */
    private Date getDateFromViewNotNull(int viewId) throws ParseException {
        Date result = null;
        TextView viewDate = (TextView) mView.findViewById(viewId);

        if (viewDate != null && !TextUtils.isEmpty(viewDate.getText())) {
            String dateString = viewDate.getText().toString();
            result = DateFormat.getDateFormat(PantheonRAApplication.getContext()).parse(dateString);
        }
        return result;
    }

    /**
     * Returns the displayed text, not a Date, so callers parse it themselves with the same locale
     * date format.
     */
    public String getFromDate() {
        return ViewUtil.getText(mView, R.id.from_date);
    }

    public String getToDate() {
        return ViewUtil.getText(mView, R.id.to_date);
    }
}
