/*
 * Drives a fiscal counter settings screen: a radio group sets the counter type and optional start
 * number for the fixed default year, and a list of rows built in code does the same for each
 * further year. render wires the radio group, builds the year rows from settings names found in
 * the database, hooks up the add button and sets the info message; it must run before save, since
 * every other method reads the rootView and activity it stores. Each edit is written through
 * AppSettings, and for the continuing or start-number types NumberCounter is asked to initialize
 * that year's counters. A year for which AppSettings.isYearValid returns true is treated as
 * locked: its controls are disabled, changes are reverted to the stored values and it cannot be
 * deleted. The years field is the in-memory list shared by the rows, the add button and the info
 * message.
 */
package eu.ralsaren.pantheonra.view.config.fiskal;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.NumberCounter;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.enums.FiscalCounterType;
import eu.ralsaren.pantheonra.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigFiskalCounterFragmentController {

    /**
     * Fixed year edited by the radio group; it is also the first year put in the list when rows
     * are built and the lowest year accepted from the database.
     */
    private static final int DEFAULT_YEAR = 2025;

    private View rootView;
    private Fragment fragment;
    private Activity activity;
    /**
     * Years currently shown as rows, kept in ascending order: setupYearsList sorts it and the add
     * button only appends one more than the last entry.
     */
    private List<Integer> years = new ArrayList<>();
    /**
     * Watcher currently attached to the radio group's start number field, kept so it can be
     * detached before a new one is added each time the field is shown again.
     */
    private TextWatcher topStartNumberWatcher;

    /**
     * Stores the views before any setup step runs, because every helper and listener looks widgets
     * up through rootView and builds views with activity. The info message is refreshed last, once
     * the years list has been filled.
     */
    public void render(Fragment fragment, View rootView) {
        this.rootView = rootView;
        this.fragment = fragment;
        this.activity = fragment.getActivity();

        setupFiscalCounterTypeGroup();
        setupYearsList();
        setupAddYearButton();
        updateInfoMessage();
    }

    /**
     * Shows the stored type for the default year in the radio group, using YEARLY when none is
     * stored, and disables the choice once the year is locked.
     */
    private void setupFiscalCounterTypeGroup() {
        RadioGroup fiscalCounterTypeGroup = rootView.findViewById(R.id.fiscal_counter_type_group);
        if (fiscalCounterTypeGroup == null) {
            return;
        }

        // Read once here for the initial enabled state; the listener reads it again on each
        // change.
        boolean isLocked = AppSettings.isYearValid(DEFAULT_YEAR);
        FiscalCounterType currentType = AppSettings.getFiscalCounterType(DEFAULT_YEAR);
        if (currentType == null) {
            currentType = FiscalCounterType.YEARLY;
        }

        RadioButton radioYearly = rootView.findViewById(R.id.radio_fiscal_counter_yearly);
        RadioButton radioContinue = rootView.findViewById(R.id.radio_fiscal_counter_continue);
        RadioButton radioStartNumber = rootView.findViewById(R.id.radio_fiscal_counter_start_number);

        // Only the three known types are matched; any other value leaves the group as it is.
        if (currentType == FiscalCounterType.YEARLY) {
            radioYearly.setChecked(true);
        } else if (currentType == FiscalCounterType.CONTINUE) {
            radioContinue.setChecked(true);
        } else if (currentType == FiscalCounterType.START_NUMBER) {
            radioStartNumber.setChecked(true);
        }

        if (isLocked) {
            radioYearly.setEnabled(false);
            radioContinue.setEnabled(false);
            radioStartNumber.setEnabled(false);
        } else {
            radioYearly.setEnabled(true);
            radioContinue.setEnabled(true);
            radioStartNumber.setEnabled(true);
        }

        // The start number block is shown only for START_NUMBER; showing it also fills the field
        // and attaches its listeners.
        updateStartNumberVisibility(currentType == FiscalCounterType.START_NUMBER);

        // Runs on every checked change, including those caused by the setChecked calls made inside
        // it.
        fiscalCounterTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When locked, the check is moved back to the stored type instead of saving, so
                // the radio group cannot drift from the settings.
                if (AppSettings.isYearValid(DEFAULT_YEAR)) {
                    FiscalCounterType currentType = AppSettings.getFiscalCounterType(DEFAULT_YEAR);
                    if (currentType == FiscalCounterType.YEARLY) {
                        radioYearly.setChecked(true);
                    } else if (currentType == FiscalCounterType.CONTINUE) {
                        radioContinue.setChecked(true);
                    } else if (currentType == FiscalCounterType.START_NUMBER) {
                        radioStartNumber.setChecked(true);
                    }
                    return;
                }

                // Any id other than the two explicit buttons falls back to YEARLY.
                FiscalCounterType newType = FiscalCounterType.YEARLY;
                if (checkedId == R.id.radio_fiscal_counter_continue) {
                    newType = FiscalCounterType.CONTINUE;
                } else if (checkedId == R.id.radio_fiscal_counter_start_number) {
                    newType = FiscalCounterType.START_NUMBER;
                }

                updateStartNumberVisibility(newType == FiscalCounterType.START_NUMBER);
                AppSettings.setFiscalCounterType(DEFAULT_YEAR, newType, true);

                // Only the continuing and start-number types get counters prepared; a failure is
                // shown as a toast, but the type written above stays saved.
                if (newType == FiscalCounterType.START_NUMBER || newType == FiscalCounterType.CONTINUE) {
                    try {
                        NumberCounter.initializeAllCountersForYear(DEFAULT_YEAR);
                    } catch (BusinessError e) {
                        ViewUtil.toastError(e.getMessage());
                    }
                }

                // Read again after the writes above, so the radios and start field reflect the
                // lock state the settings now report.
                boolean isLocked = AppSettings.isYearValid(DEFAULT_YEAR);
                radioYearly.setEnabled(!isLocked);
                radioContinue.setEnabled(!isLocked);
                radioStartNumber.setEnabled(!isLocked);

                EditText startNumberEdit = rootView.findViewById(R.id.fiscal_counter_start_number);
                if (startNumberEdit != null) {
                    startNumberEdit.setEnabled(!isLocked);
                }
                
                updateInfoMessage();
            }
        });
    }

    /**
     * Shows or hides the start number block and, when shown, reloads the field from settings and
     * reattaches its listeners. A stored start that is null, zero or negative shows an empty
     * field; for example a stored 0 displays as blank while 500 displays as "500".
     */
    private void updateStartNumberVisibility(boolean visible) {
        View startNumberLayout = rootView.findViewById(R.id.fiscal_counter_start_number_layout);
        if (startNumberLayout != null) {
            startNumberLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (visible) {
            EditText startNumberEdit = rootView.findViewById(R.id.fiscal_counter_start_number);
            if (startNumberEdit != null) {
                Long startNumber = AppSettings.getFiscalCounterStart(DEFAULT_YEAR);
                if (startNumber != null && startNumber > 0) {
                    startNumberEdit.setText(String.valueOf(startNumber));
                } else {
                    startNumberEdit.setText("");
                }

                boolean isLocked = AppSettings.isYearValid(DEFAULT_YEAR);
                startNumberEdit.setEnabled(!isLocked);

                // setOnFocusChangeListener replaces any earlier listener, so repeated calls leave
                // just one. Leaving the field saves its value unless the year is locked.
                startNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && !AppSettings.isYearValid(DEFAULT_YEAR)) {
                            saveStartNumberForYear((EditText) v, DEFAULT_YEAR);

                            // After saving, the radios and the field follow the lock state the
                            // settings now report.
                            boolean isLocked = AppSettings.isYearValid(DEFAULT_YEAR);
                            RadioButton radioYearly = rootView.findViewById(R.id.radio_fiscal_counter_yearly);
                            RadioButton radioContinue = rootView.findViewById(R.id.radio_fiscal_counter_continue);
                            RadioButton radioStartNumber = rootView.findViewById(R.id.radio_fiscal_counter_start_number);

                            if (radioYearly != null) {
                                radioYearly.setEnabled(!isLocked);
                            }
                            if (radioContinue != null) {
                                radioContinue.setEnabled(!isLocked);
                            }
                            if (radioStartNumber != null) {
                                radioStartNumber.setEnabled(!isLocked);
                            }

                            ((EditText) v).setEnabled(!isLocked);
                            
                            updateInfoMessage();
                        }
                    }
                });

                // Text watchers add up rather than replace each other, so the previous one is
                // removed first; otherwise each switch back to START_NUMBER would attach another
                // saver.
                if (topStartNumberWatcher != null) {
                    startNumberEdit.removeTextChangedListener(topStartNumberWatcher);
                }
                topStartNumberWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Typing while focused is not saved here but on focus loss; only text that
                        // changes while the field lacks focus, such as through setText, is saved
                        // at once.
                        if (!startNumberEdit.hasFocus() && !AppSettings.isYearValid(DEFAULT_YEAR)) {
                            saveStartNumberForYear(startNumberEdit, DEFAULT_YEAR);

                            boolean isLocked = AppSettings.isYearValid(DEFAULT_YEAR);
                            RadioButton radioYearly = rootView.findViewById(R.id.radio_fiscal_counter_yearly);
                            RadioButton radioContinue = rootView.findViewById(R.id.radio_fiscal_counter_continue);
                            RadioButton radioStartNumber = rootView.findViewById(R.id.radio_fiscal_counter_start_number);

                            if (radioYearly != null) {
                                radioYearly.setEnabled(!isLocked);
                            }
                            if (radioContinue != null) {
                                radioContinue.setEnabled(!isLocked);
                            }
                            if (radioStartNumber != null) {
                                radioStartNumber.setEnabled(!isLocked);
                            }

                            startNumberEdit.setEnabled(!isLocked);
                            
                            updateInfoMessage();
                        }
                    }
                };
                startNumberEdit.addTextChangedListener(topStartNumberWatcher);
            }
        }
    }

    /**
     * Rebuilds the rows from scratch: the default year plus every year found in settings names,
     * sorted ascending.
     */
    private void setupYearsList() {
        ViewGroup yearsContainer = rootView.findViewById(R.id.fiscal_counter_years_container);
        if (yearsContainer == null) {
            return;
        }

        yearsContainer.removeAllViews();

        years.clear();
        if (!years.contains(DEFAULT_YEAR)) {
            years.add(DEFAULT_YEAR);
        }

        // A set, so a year with both a type entry and a start entry is counted once.
        Set<Integer> yearsFromDb = new HashSet<>();
        // In LIKE the underscore matches any single character, so the startsWith checks below
        // confirm the exact prefix before the suffix is read.
        String sql = "SELECT name FROM tRA_ComConfiguration WHERE (name LIKE 'fiscal_counter_type_%' OR name LIKE 'fiscal_counter_start_%')";
        Cursor c = DbSession.getDb().rawQuery(sql, null);
        try {
            boolean hasNext = c.moveToFirst();
            while (hasNext) {
                String name = c.getString(0);
                if (name != null) {
                    String yearStr = null;
                    if (name.startsWith("fiscal_counter_type_")) {
                        yearStr = name.substring("fiscal_counter_type_".length());
                    } else if (name.startsWith("fiscal_counter_start_")) {
                        yearStr = name.substring("fiscal_counter_start_".length());
                    }
                    
                    // Example: fiscal_counter_type_2030 gives 2030 and is kept;
                    // fiscal_counter_start_1999 is dropped as below DEFAULT_YEAR, and a
                    // non-numeric suffix is skipped through the NumberFormatException catch.
                    if (yearStr != null) {
                        try {
                            int year = Integer.parseInt(yearStr);
                            if (year >= DEFAULT_YEAR && year <= 2100) {
                                yearsFromDb.add(year);
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                hasNext = c.moveToNext();
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            c.close();
        }

        // The contains check keeps DEFAULT_YEAR from appearing twice when it is also found in the
        // database.
        for (Integer year : yearsFromDb) {
            if (!years.contains(year)) {
                years.add(year);
            }
        }

        // Sorting here is what lets the add button treat the last element as the highest year.
        Collections.sort(years);

        for (Integer year : years) {
            addYearRow(yearsContainer, year);
        }
        
        updateInfoMessage();
    }

    /**
     * Builds one row for a year and appends it to the container. save depends on the child order
     * set here: the year TextView at index 0, then the type Spinner, the start number EditText and
     * the delete Button.
     */
    private void addYearRow(ViewGroup container, int year) {
        LinearLayout yearRow = new LinearLayout(activity);
        yearRow.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins and padding here are raw pixels, while the field's minimum height and the button
        // size below are scaled by display density.
        rowParams.setMargins(0, 8, 0, 8);
        yearRow.setLayoutParams(rowParams);
        yearRow.setPadding(12, 16, 12, 16);
        yearRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        yearRow.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);

        TextView yearText = new TextView(activity);
        yearText.setText(String.valueOf(year));
        // Width left over after the fixed-size delete button is split by weight among the label,
        // spinner and field (0.7, 1.5 and 1.2 of 3.4), so the spinner gets about 44 percent.
        LinearLayout.LayoutParams yearParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.7f
        );
        yearParams.setMargins(0, 0, 8, 0);
        yearText.setLayoutParams(yearParams);
        yearText.setPadding(12, 12, 12, 12);
        yearText.setTextSize(20);
        yearText.setTypeface(null, Typeface.BOLD);
        yearText.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        yearRow.addView(yearText);

        final Spinner typeSpinner = new Spinner(activity);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.5f
        );
        spinnerParams.setMargins(8, 0, 8, 0);
        typeSpinner.setLayoutParams(spinnerParams);
        
        // The adapter lists every FiscalCounterType in the order of values(), so a spinner
        // position equals the type's index there, which getSpinnerPosition relies on.
        ArrayAdapter<FiscalCounterType> adapter = new ArrayAdapter<FiscalCounterType>(activity,
                android.R.layout.simple_spinner_item,
                FiscalCounterType.values()) {
            // Both the closed view and the drop-down rows replace the default item text with a
            // localized label.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    FiscalCounterType type = getItem(position);
                    textView.setText(getLocalizedString(type));
                }
                return view;
            }
            
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                if (textView != null) {
                    FiscalCounterType type = getItem(position);
                    textView.setText(getLocalizedString(type));
                }
                return view;
            }
            
            // Looks up a string resource named after the type; when no such resource exists,
            // getIdentifier returns 0 and the type's own name is shown instead.
            private String getLocalizedString(FiscalCounterType type) {
                if (type == null) return "";
                Resources res = activity.getResources();
                String resourceName = null;
                switch (type) {
                    case YEARLY:
                        resourceName = "enum_fiscalcountertype_yearly";
                        break;
                    case CONTINUE:
                        resourceName = "enum_fiscalcountertype_continue";
                        break;
                    case START_NUMBER:
                        resourceName = "enum_fiscalcountertype_startnumber";
                        break;
                }
                if (resourceName != null) {
                    int resId = res.getIdentifier(resourceName, "string", activity.getPackageName());
                    if (resId != 0) {
                        try {
                            return activity.getString(resId);
                        } catch (Resources.NotFoundException e) {
                        }
                    }
                }

                return type.getName();
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        FiscalCounterType currentType = AppSettings.getFiscalCounterType(year);
        // getSpinnerPosition maps a null or unknown type to position 0.
        typeSpinner.setSelection(getSpinnerPosition(currentType));
        yearRow.addView(typeSpinner);

        final EditText startNumberEdit = new EditText(activity);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.2f
        );
        editParams.setMargins(8, 0, 8, 0);
        startNumberEdit.setLayoutParams(editParams);
        startNumberEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        startNumberEdit.setHint("0");
        startNumberEdit.setPadding(16, 16, 16, 16);
        startNumberEdit.setTextSize(20);
        startNumberEdit.setTypeface(null, Typeface.BOLD);
        startNumberEdit.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        // 56 dp converted to pixels; at density 2.0 this is 112 pixels.
        startNumberEdit.setMinHeight((int) (56 * activity.getResources().getDisplayMetrics().density));
        startNumberEdit.setBackgroundResource(android.R.drawable.edit_text);
        // At most ten digits, so a number accepted here always fits in a long (9999999999 at
        // most).
        startNumberEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        startNumberEdit.setTag(year);

        // The field is filled and shown only for START_NUMBER; for other types it stays hidden and
        // empty.
        if (currentType == FiscalCounterType.START_NUMBER) {
            Long startNumber = AppSettings.getFiscalCounterStart(year);
            if (startNumber != null) {
                startNumberEdit.setText(String.valueOf(startNumber));
            }
            startNumberEdit.setVisibility(View.VISIBLE);
        } else {
            startNumberEdit.setVisibility(View.GONE);
        }

        Button deleteButton = new Button(activity);
        deleteButton.setText("X");
        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                (int) (48 * activity.getResources().getDisplayMetrics().density),
                (int) (48 * activity.getResources().getDisplayMetrics().density)
        );
        deleteParams.setMargins(8, 0, 0, 0);
        deleteButton.setLayoutParams(deleteParams);
        deleteButton.setTextSize(16);
        deleteButton.setPadding(0, 0, 0, 0);

        // Sets the initial enabled state before any listener is attached.
        refreshYearRowLockState(yearRow, year, typeSpinner, startNumberEdit, deleteButton);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For a locked year the selection is forced back to the stored type and nothing is
                // written.
                if (AppSettings.isYearValid(year)) {
                    FiscalCounterType currentType = AppSettings.getFiscalCounterType(year);
                    typeSpinner.setSelection(getSpinnerPosition(currentType));
                    refreshYearRowLockState(yearRow, year, typeSpinner, startNumberEdit, deleteButton);
                    return;
                }

                FiscalCounterType type = (FiscalCounterType) parent.getItemAtPosition(position);
                // Visibility follows the chosen type; the field's value is written separately by
                // the focus and text listeners.
                startNumberEdit.setVisibility(type == FiscalCounterType.START_NUMBER ? View.VISIBLE : View.GONE);
                AppSettings.setFiscalCounterType(year, type, true);

                if (type == FiscalCounterType.START_NUMBER || type == FiscalCounterType.CONTINUE) {
                    try {
                        NumberCounter.initializeAllCountersForYear(year);
                    } catch (BusinessError e) {
                        ViewUtil.toastError(e.getMessage());
                    }
                }

                refreshYearRowLockState(yearRow, year, typeSpinner, startNumberEdit, deleteButton);
                updateInfoMessage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Leaving the field saves the typed number for this row's year and refreshes the row's
        // controls.
        startNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !AppSettings.isYearValid(year)) {
                    saveStartNumberForYear((EditText) v, year);
                    refreshYearRowLockState(yearRow, year, typeSpinner, startNumberEdit, deleteButton);
                }
            }
        });

        startNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves only text that changes while the field is unfocused, such as the reverts
                // made by saveStartNumberForYear; the row's lock state is refreshed on every
                // change either way.
                if (!startNumberEdit.hasFocus() && !AppSettings.isYearValid(year)) {
                    saveStartNumberForYear(startNumberEdit, year);
                }
                refreshYearRowLockState(yearRow, year, typeSpinner, startNumberEdit, deleteButton);
            }
        });

        yearRow.addView(startNumberEdit);

        // Counters are deleted before the settings; if that fails, the toast is shown and the
        // settings, list entry and row all stay.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.isYearValid(year)) {
                    ViewUtil.toastError(activity.getString(R.string.error_fiscal_counter_cannot_delete_locked));
                    return;
                }

                try {
                    NumberCounter.deleteAllCountersForYear(year);
                } catch (BusinessError e) {
                    ViewUtil.toastError(e.getMessage());
                    return;
                }

                AppSettings.clearFiscalCounters(year, true);
                // Integer.valueOf makes this remove the matching value rather than the element at
                // index year.
                years.remove(Integer.valueOf(year));
                container.removeView(yearRow);
                updateInfoMessage();
            }
        });

        yearRow.addView(deleteButton);
        container.addView(yearRow);
    }

    /**
     * Adds the year after the current highest one; when the list is empty it starts again at
     * DEFAULT_YEAR.
     */
    private void setupAddYearButton() {
        Button addButton = rootView.findViewById(R.id.button_add_fiscal_counter_year);
        if (addButton == null) {
            return;
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup yearsContainer = rootView.findViewById(R.id.fiscal_counter_years_container);
                if (yearsContainer == null) {
                    return;
                }

                int nextYear = DEFAULT_YEAR;
                if (!years.isEmpty()) {
                    // years is sorted, so the last entry is the highest; for example [2025, 2027]
                    // gives 2028.
                    nextYear = years.get(years.size() - 1) + 1;
                }

                if (!years.contains(nextYear)) {
                    years.add(nextYear);
                    // The new year is saved as YEARLY and its counters initialized before its row
                    // is built, so the row reads the stored type.
                    AppSettings.setFiscalCounterType(nextYear, FiscalCounterType.YEARLY, true);

                    try {
                        NumberCounter.initializeAllCountersForYear(nextYear);
                    } catch (BusinessError e) {
                        ViewUtil.toastError(e.getMessage());
                    }

                    addYearRow(yearsContainer, nextYear);
                    updateInfoMessage();
                }
            }
        });
    }

    /**
     * Enables or disables a row's controls from the year's current lock state and dims the delete
     * button to half opacity when locked.
     */
    private void refreshYearRowLockState(LinearLayout yearRow, int year, Spinner typeSpinner,
                                         EditText startNumberEdit, Button deleteButton) {
        boolean isYearLocked = AppSettings.isYearValid(year);

        typeSpinner.setEnabled(!isYearLocked);
        startNumberEdit.setEnabled(!isYearLocked);
        deleteButton.setEnabled(!isYearLocked);
        if (isYearLocked) {
            deleteButton.setAlpha(0.5f);
        } else {
            deleteButton.setAlpha(1.0f);
        }
    }

    /**
     * Shows the info message when any listed year is locked, or when the default year is locked
     * even if not listed, and hides it otherwise.
     */
    private void updateInfoMessage() {
        TextView infoMessage = rootView.findViewById(R.id.fiscal_counter_info_message);
        if (infoMessage == null) {
            return;
        }

        boolean hasLockedYear = false;
        for (Integer year : years) {
            if (AppSettings.isYearValid(year)) {
                hasLockedYear = true;
                break;
            }
        }

        // The default year is checked separately because its radio group stays on screen even
        // after it has been removed from years.
        if (!hasLockedYear && AppSettings.isYearValid(DEFAULT_YEAR)) {
            hasLockedYear = true;
        }

        if (hasLockedYear) {
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(activity.getString(R.string.label_fiscal_counter_info_message));
        } else {
            infoMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the type's index in values(), matching the adapter's order; null or a type not found
     * gives 0.
     */
    private int getSpinnerPosition(FiscalCounterType type) {
        if (type == null) {
            return 0;
        }
        FiscalCounterType[] values = FiscalCounterType.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == type) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Validates and stores the start number in the field for a year. A locked year only gets its
     * stored value written back into the field. An empty field stores null; otherwise the number
     * must not be below NumberCounter.getMaxCounterValueForYear for that year.
     */
    private void saveStartNumberForYear(EditText editText, int year) {
        if (editText == null) {
            return;
        }
        
        if (AppSettings.isYearValid(year)) {
            Long startNumber = AppSettings.getFiscalCounterStart(year);
            if (startNumber != null && startNumber > 0) {
                editText.setText(String.valueOf(startNumber));
            } else {
                editText.setText("");
            }
            return;
        }
        
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            try {
                Long newValue = Long.parseLong(text);
                try {
                    Long maxValue = NumberCounter.getMaxCounterValueForYear(year);
                    // Example: typing 50 when the maximum is 120 shows the error and restores the
                    // stored start, while 120 or more passes. A null or non-positive maximum skips
                    // the check.
                    if (maxValue != null && maxValue > 0 && newValue < maxValue) {
                        ViewUtil.toastError(activity.getString(
                                R.string.error_fiscal_counter_start_number_too_small,
                                newValue, maxValue, year));
                        Long startNumber = AppSettings.getFiscalCounterStart(year);
                        if (startNumber != null && startNumber > 0) {
                            editText.setText(String.valueOf(startNumber));
                        } else {
                            editText.setText("");
                        }
                        return;
                    }
                } catch (BusinessError e) {
                    ViewUtil.toastError(e.getMessage());
                    Long startNumber = AppSettings.getFiscalCounterStart(year);
                    if (startNumber != null && startNumber > 0) {
                        editText.setText(String.valueOf(startNumber));
                    } else {
                        editText.setText("");
                    }
                    return;
                }
                
                // Counters are reinitialized only when the year's stored type is START_NUMBER.
                AppSettings.setFiscalCounterStart(year, newValue, true);
                
                FiscalCounterType type = AppSettings.getFiscalCounterType(year);
                if (type == FiscalCounterType.START_NUMBER) {
                    try {
                        NumberCounter.initializeAllCountersForYear(year);
                    } catch (BusinessError e) {
                    }
                }
            } catch (NumberFormatException e) {
            }
        } else {
            AppSettings.setFiscalCounterStart(year, null, true);
        }
    }

    /**
     * Writes everything shown on screen to settings: first the radio group and start field for the
     * default year, then each row in the container, skipping any locked year.
     */
    public void save() {
        RadioGroup fiscalCounterTypeGroup = rootView.findViewById(R.id.fiscal_counter_type_group);
        if (fiscalCounterTypeGroup != null && !AppSettings.isYearValid(DEFAULT_YEAR)) {
            int checkedId = fiscalCounterTypeGroup.getCheckedRadioButtonId();
            FiscalCounterType newType = FiscalCounterType.YEARLY;
            if (checkedId == R.id.radio_fiscal_counter_continue) {
                newType = FiscalCounterType.CONTINUE;
            } else if (checkedId == R.id.radio_fiscal_counter_start_number) {
                newType = FiscalCounterType.START_NUMBER;
            }

            AppSettings.setFiscalCounterType(DEFAULT_YEAR, newType, true);

            if (newType == FiscalCounterType.START_NUMBER || newType == FiscalCounterType.CONTINUE) {
                try {
                    NumberCounter.initializeAllCountersForYear(DEFAULT_YEAR);
                } catch (BusinessError e) {}
            }
        }

        EditText startNumberEdit = rootView.findViewById(R.id.fiscal_counter_start_number);
        // Only a visible field is saved, so the start value stays as stored when another type is
        // selected.
        if (startNumberEdit != null && startNumberEdit.getVisibility() == View.VISIBLE && !AppSettings.isYearValid(DEFAULT_YEAR)) {
            saveStartNumberForYear(startNumberEdit, DEFAULT_YEAR);
        }

        // Rows are read back from the views rather than from years, relying on the child order set
        // in addYearRow.
        ViewGroup yearsContainer = rootView.findViewById(R.id.fiscal_counter_years_container);
        if (yearsContainer != null) {
            for (int i = 0; i < yearsContainer.getChildCount(); i++) {
                View child = yearsContainer.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout yearRow = (LinearLayout) child;
                    int year = -1;
                    Spinner typeSpinner = null;
                    EditText startNumberEdit2 = null;

                    for (int j = 0; j < yearRow.getChildCount(); j++) {
                        View view = yearRow.getChildAt(j);
                        // EditText and Button are also TextViews, so the index check keeps them
                        // from being parsed as the year; the Button at index 3 matches no branch
                        // and is ignored.
                        if (view instanceof TextView && j == 0) {
                            try {
                                year = Integer.parseInt(((TextView) view).getText().toString());
                            } catch (NumberFormatException e) {}
                        } else if (view instanceof Spinner) {
                            typeSpinner = (Spinner) view;
                        } else if (view instanceof EditText) {
                            startNumberEdit2 = (EditText) view;
                        }
                    }

                    // A row whose label could not be parsed keeps year -1 and is skipped.
                    if (year > 0 && typeSpinner != null && !AppSettings.isYearValid(year)) {
                        FiscalCounterType type = (FiscalCounterType) typeSpinner.getSelectedItem();

                        AppSettings.setFiscalCounterType(year, type, true);

                        // A visible field stores its number, or null when empty; with a hidden
                        // field the start is set to null unless the type is START_NUMBER.
                        if (startNumberEdit2 != null && startNumberEdit2.getVisibility() == View.VISIBLE) {
                            String text = startNumberEdit2.getText().toString();
                            if (!TextUtils.isEmpty(text)) {
                                try {
                                    Long startNumber = Long.parseLong(text);
                                    AppSettings.setFiscalCounterStart(year, startNumber, true);
                                } catch (NumberFormatException e) {}
                            } else {
                                AppSettings.setFiscalCounterStart(year, null, true);
                            }
                        } else if (type != FiscalCounterType.START_NUMBER) {
                            AppSettings.setFiscalCounterStart(year, null, true);
                        }

                        // The lock is read again after the writes, so counters are initialized
                        // only if the year is still reported unlocked.
                        if (!AppSettings.isYearValid(year) &&
                                (type == FiscalCounterType.START_NUMBER || type == FiscalCounterType.CONTINUE)) {
                            try {
                                NumberCounter.initializeAllCountersForYear(year);
                            } catch (BusinessError e) {}
                        }
                    }
                }
            }
        }
    }
}
