/*
 * Static helpers for Android screens: they find views by id under an Activity or View, then fill
 * or read spinners, text fields, check buttons and seek bars, and set visibility or enabled state.
 * Text fields are parsed into Double, Long or Money, with a shared DecimalFormat as a fallback
 * parser. That formatter is static state, and the fraction-digit and BigDecimal settings made by
 * one call stay in place for every later call. Toasts and permission or master-device checks go
 * through the application context from PantheonRAApplication. Spinner helpers pass a fixed message
 * to CrashReporter.reportMessage when the id finds no view.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.entity.Entity;
import app.money.Money;
import app.state.FormState;
import eu.ralsaren.pantheonra.Settings;
import license.LoginManager;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    // Number formatting shared thread-unsafe variable
    private static DecimalFormat formatter;

    static {
        // Fixed symbols make formatting and fallback parsing use '.' for decimals and ',' for
        // grouping whatever the device locale is, so "1,234.5" reads as one thousand two hundred
        // thirty-four and a half.
        formatter = new DecimalFormat();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');

        formatter.setDecimalFormatSymbols(decimalFormatSymbols);
        new AtomicInteger(1);
    }

    /**
     * applyDimension scales by the display density. For example, 16 dp on a screen with density
     * 2.0 gives 32 px.
     */
    public static float dpToPx(float dp, Context context) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return pixels;
    }

    /**
     * Only null and the zero-length string count as empty; a field holding " " passes as
     * non-empty.
     */
    private static boolean isNullOrEmpty(String value) {
        return value == null || "".equals(value);
    }

    /**
     * isInstance accepts subclasses of itemClass, whereas getSpinnerItem below demands the exact
     * class. Null comes back for a null root, a missing spinner, no selection or a mismatched
     * type.
     */
    public static <E> E getSpinnerInstance(View activity, int id, Class<E> itemClass) {
        if (activity == null) {
            return null;
        }

        // If the id belongs to a view that is not a Spinner, this cast throws ClassCastException.
        Spinner spinner = (Spinner) activity.findViewById(id);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if (spinner.getSelectedItem() != null
                && itemClass.isInstance(spinner.getSelectedItem())) {
            return itemClass.cast(spinner.getSelectedItem());
        }
        return null;
    }

    /**
     * The adapter shows each item's toString(). currentItem is located with the adapter's
     * equals-based getPosition, and passing false selects it without animation.
     */
    public static <T> void fillSpinnerFromArray(Spinner spinner, Context context, T[] itemList, T currentItem) {
        if (spinner == null || context == null) {
            return;
        }

        ArrayAdapter<T> dataAdapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, itemList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (currentItem != null) {
            spinner.setSelection(dataAdapter.getPosition(currentItem), false);
        }
    }

    public static <T> void fillSpinnerFromList(Spinner spinner, Context context, ArrayList<T> itemList, T currentItem) {
        if (spinner == null || context == null) {
            return;
        }

        // The adapter is built over the caller's list object rather than over a copy made here.
        ArrayAdapter<T> dataAdapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, itemList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (currentItem != null) {
            spinner.setSelection(dataAdapter.getPosition(currentItem), false);
        }
    }

    /**
     * Same as the Spinner overload, but it first looks the spinner up by id under the given view.
     */
    public static <T> void fillSpinnerFromList(View activity, int id, Context context, ArrayList<T> itemList, T currentItem) {
        if (activity == null || context == null) {
            return;
        }

        Spinner spinner = (Spinner) activity.findViewById(id);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        ArrayAdapter<T> dataAdapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, itemList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (currentItem != null) {
            spinner.setSelection(dataAdapter.getPosition(currentItem), false);
        }
    }

    public static <T> void fillSpinnerFromArrayById(View activity, int id, Context context, T[] itemList, T currentItem) {
        if (activity == null || context == null) {
            return;
        }

        Spinner spinner = (Spinner) activity.findViewById(id);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // Once the lookup succeeds, the array overload does the filling.
        fillSpinnerFromArray(spinner, context, itemList, currentItem);
    }

    /**
     * Exact getClass() equality means a selected item of a subclass of itemClass yields null
     * rather than the item.
     */
    public static <T> T getSpinnerItem(View activity, int spinnerId, Class<T> itemClass) {
        if (activity == null) {
            return null;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if (spinner.getSelectedItem() != null
                && spinner.getSelectedItem().getClass().equals(itemClass)) {
            return itemClass.cast(spinner.getSelectedItem());
        }
        return null;
    }

    /**
     * Returns the selected Entity's entityId field, or null when nothing of exactly itemClass is
     * selected.
     */
    public static <T extends Entity> Long readSpinnerItemId(View activity, int spinnerId, Class<T> itemClass) {
        if (activity == null) {
            return null;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if (spinner.getSelectedItem() != null
                && spinner.getSelectedItem().getClass().equals(itemClass)) {
            return itemClass.cast(spinner.getSelectedItem()).entityId;
        }
        return null;
    }

    /**
     * An enum constant declared with its own class body has a getClass() other than eClass, so the
     * equality test returns null for it.
     */
    public static <E extends Enum<E>> E getSpinnerEnum(View activity, int spinnerId, Class<E> eClass) {
        if (activity == null) {
            return null;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if (spinner.getSelectedItem() != null
                && spinner.getSelectedItem().getClass().equals(eClass)) {
            return eClass.cast(spinner.getSelectedItem());
        }
        return null;
    }

    /**
     * Same check as getSpinnerEnum, but it searches from an Activity instead of a View.
     */
    public static <E extends Enum<E>> E getActivitySpinnerEnum(Activity activity, int spinnerId, Class<E> eClass) {
        if (activity == null) {
            return null;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if (spinner.getSelectedItem() != null
                && spinner.getSelectedItem().getClass().equals(eClass)) {
            return eClass.cast(spinner.getSelectedItem());
        }
        return null;
    }

    /**
     * Lists every constant of eClass in declaration order, then selects `selected` when it is not
     * null.
     */
    public static <E extends Enum<E>> void setActivitySpinnerEnum(Activity activity, int spinnerId, Class<E> eClass, E selected) {
        if (activity == null) {
            return;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        ArrayAdapter<E> dataAdapter = new ArrayAdapter<E>(activity, android.R.layout.simple_spinner_item, eClass.getEnumConstants());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (selected != null) {
            spinner.setSelection(dataAdapter.getPosition(selected), false);
        }
    }

    public static <E extends Enum<E>> void fillSpinnerFromEnumById(View activity, int spinnerId, Context context, Class<E> eClass, E defaultValue) {
        if (activity == null || context == null) {
            return;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        ArrayAdapter<E> dataAdapter = new ArrayAdapter<E>(context, android.R.layout.simple_spinner_item, eClass.getEnumConstants());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (defaultValue != null) {
            spinner.setSelection(dataAdapter.getPosition(defaultValue), false);
        }
    }

    /**
     * The closed spinner uses the app's small item layout, while the open list keeps the platform
     * dropdown layout.
     */
    public static <E extends Enum<E>> void setSmallSpinnerEnum(Activity activity, int spinnerId, Class<E> eClass, E defaultValue) {
        if (activity == null) {
            return;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        ArrayAdapter<E> dataAdapter = new ArrayAdapter<E>(activity, R.layout.simple_spinner_item_small, eClass.getEnumConstants());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (defaultValue != null) {
            spinner.setSelection(dataAdapter.getPosition(defaultValue), false);
        }
    }

    public static <E> void fillSpinnerFromSet(View activity, int spinnerId, Context context, HashSet<E> setList, E currentItem) {
        if (activity == null || context == null) {
            return;
        }

        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        if (spinner == null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // Copying the HashSet gives its iteration order, which is neither insertion order nor
        // sorted, so the item order can differ from run to run.
        ArrayList<E> itemList = new ArrayList<E>(setList);
        ArrayAdapter<E> dataAdapter = new ArrayAdapter<E>(context, android.R.layout.simple_spinner_item, itemList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        if (currentItem != null) {
            spinner.setSelection(dataAdapter.getPosition(currentItem), false);
        }
    }

    /**
     * GONE also gives up the view's layout space; a null view throws.
     */
    public static void setVisibleOrGone(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Missing views are ignored here, whereas setViewText below calls setText on whatever
     * findViewById returned, even null.
     */
    public static void setActivityText(Activity activity, int viewId, String value) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        if (textView == null) {
            return;
        }

        textView.setText(value);
    }

    public static void setViewText(View view, int viewId, String value) {
        if (view == null) {
            return;
        }

        TextView textView = (TextView) view.findViewById(viewId);
        textView.setText(value);
    }

    /**
     * Save gets item id 2 and cancel gets id 3; a click handler tells them apart by these ids.
     * Order 4 for cancel and 5 for save places cancel before save.
     */
    public static void addSaveCancelMenuItems(Menu menu) {
        menu.add(0, 2, 5, R.string.menu_save).setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 3, 4, R.string.menu_cancel).setIcon(android.R.drawable.ic_menu_revert).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    public static void addNewMenuItem(Menu menu) {
        // The new item uses item id 1 and order 5, both always shown with their text.
        menu.add(0, 1, 5, R.string.menu_new).setIcon(R.drawable.ic_plus_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * A null value leaves the field's current text unchanged instead of clearing it.
     */
    public static void setTextIfNotNull(View activity, int viewId, String value) {
        if (activity == null) {
            return;
        }

        if (value == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        textView.setText(value);
    }

    public static void setDoubleText(Activity activity, int viewId, Double value) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        // Null clears the field. Double.toString switches to exponent form for large values, so
        // 2.5 shows as "2.5" but 1.0E7 shows as "1.0E7".
        textView.setText(value == null ? null : value.toString());
    }

    public static void setLongText(View activity, int viewId, Long value) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        textView.setText(value == null ? null : value.toString());
    }

    public static void setSeekProgress(View activity, int viewId, Integer value) {
        if (activity == null) {
            return;
        }

        SeekBar seekBar = (SeekBar) activity.findViewById(viewId);
        // Null resets the bar to 0.
        seekBar.setProgress(value == null ? 0 : value);
    }

    public static void setEnabledById(View activity, int viewId, boolean enabled) {
        if (activity == null) {
            return;
        }

        View view = (View) activity.findViewById(viewId);
        // Only this one view changes; setEnabled2 is the helper that also walks children.
        view.setEnabled(enabled);
    }

    public static boolean isCheckedInActivity(Activity activity, int viewId) {
        // A null activity gives false, while an id with no matching view throws.
        return activity != null && ((CompoundButton) activity.findViewById(viewId)).isChecked();
    }

    /**
     * Both an empty field and unparseable text give null. Only '.' is a decimal point here, so
     * "1,5" yields null and "1e3" yields 1000.0.
     */
    public static Double readDouble(View activity, int viewId) {
        if (activity == null) {
            return null;
        }

        String value = ViewUtils.readNonEmptyTextFromView(activity, viewId);
        if (ViewUtils.isNullOrEmpty(value)) {
            return null;
        }

        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null activity yields "" rather than null, and non-empty text is returned untrimmed.
     */
    public static String readText(Activity activity, int viewId) {
        if (activity == null) {
            return "";
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        return (textView.getText().toString());
    }

    /**
     * An empty string is written when value is null; otherwise the text comes from
     * FormatUtil.formatMoney.
     */
    public static void setValueText(View activity, int viewId, Money value, int decimalPlaces) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        String text = "";
        if (value != null) {
            text = FormatUtil.formatMoney(value);
        }
        textView.setText(text);
    }

    public static void setFormattedValueText(View activity, int viewId, Money value, int decimalPlaces) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        String text = "";
        if (value != null) {
            text = FormatUtil.formatMoneyDecimal(value);
        }
        textView.setText(text);
    }

    /**
     * The shared formatter is reconfigured before each use. With minFractionDigits 2, a value of
     * 3.5 prints as "3.50", and the maximum of 4 rounds 0.123456 to "0.1235".
     */
    public static void setNumberTextWithDigits(View activity, int viewId, Money value, int minFractionDigits) {
        if (activity == null) {
            return;
        }

        formatter.setMinimumFractionDigits(minFractionDigits);
        formatter.setMaximumFractionDigits(4);
        TextView textView = (TextView) activity.findViewById(viewId);
        String text = "";
        if (value != null) {
            text = formatter.format(value);
        }
        textView.setText(text);
    }

    public static void setNumberText(View activity, int viewId, Money value) {
        // A minimum of 0 fraction digits makes a whole value such as 5 print as "5".
        setNumberTextWithDigits(activity, viewId, value, 0);
    }

    /**
     * The Money(String) constructor is tried first. When it throws NumberFormatException, the
     * shared formatter parses a BigDecimal, which accepts grouping commas as in "1,234.50".
     * DecimalFormat.parse also stops at the first character it can't use, so "12abc" gives 12.
     * Text with no leading number is logged and gives null.
     */
    public static Money readNumber(View activity, int viewId) {
        if (activity == null) {
            return null;
        }

        String value = ViewUtils.readNonEmptyTextFromView(activity, viewId);
        if (ViewUtils.isNullOrEmpty(value)) {
            return null;
        }

        try {
            return new Money(value);
        } catch (NumberFormatException e) {
            formatter.setParseBigDecimal(true);
            try {
                // The text is parsed twice, once for this debug line and again for the return
                // value.
                Log.debug("Formating BDecimal", "Defuault parse value: " +
                        new Money((BigDecimal) formatter.parse(value)));
                return (new Money((BigDecimal) formatter.parse(value)));
            } catch (ParseException ignored) {
                Log.debug("Formating BDecimal", "Error parse value: " + value + " before was null");
                return (null);
            }
        }
    }

    /**
     * Same two-step parse as readNumber, but a fallback ParseException reaches the caller, while a
     * null view or an empty field still gives null.
     */
    public static Money readNumberOrThrow(View activity, int viewId) throws ParseException {
        if (activity == null) {
            return null;
        }

        String value = ViewUtils.readNonEmptyTextFromView(activity, viewId);
        if (ViewUtils.isNullOrEmpty(value)) {
            return null;
        }

        try {
            return new Money(value);
        } catch (NumberFormatException e) {
            formatter.setParseBigDecimal(true);
            return new Money((BigDecimal) formatter.parse(value));
        }
    }

    /**
     * Same as readNumber, but it searches from an Activity and does no debug logging.
     */
    public static Money readNumberFromActivity(Activity activity, int viewId) {
        if (activity == null) {
            return null;
        }

        String value = ViewUtils.readNonEmptyText(activity, viewId);
        if (ViewUtils.isNullOrEmpty(value)) {
            return null;
        }

        try {
            return new Money(value);
        } catch (NumberFormatException e) {
            formatter.setParseBigDecimal(true);
            try {
                return (new Money((BigDecimal) formatter.parse(value)));
            } catch (ParseException ignored) {
                return (null);
            }
        }
    }

    public static Integer readSeekProgress(View activity, int viewId) {
        if (activity == null) {
            return null;
        }

        SeekBar seekBar = (SeekBar) activity.findViewById(viewId);
        // Only a null root gives null; otherwise the current progress is returned.
        return seekBar.getProgress();
    }

    /**
     * Only whole numbers within the long range parse. Both "12.0" and "9223372036854775808" give
     * null.
     */
    public static Long readLong(View activity, int viewId) {
        if (activity == null) {
            return null;
        }

        String value = ViewUtils.readNonEmptyTextFromView(activity, viewId);
        if (ViewUtils.isNullOrEmpty(value)) {
            return null;
        }

        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String readNonEmptyText(Activity activity, int viewId) {
        if (activity == null) {
            return null;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        String value = textView.getText().toString();
        // Empty text is reported as null so that the number readers can treat it as no value.
        return ViewUtils.isNullOrEmpty(value) ? null : value;
    }

    public static String readNonEmptyTextFromView(View activity, int viewId) {
        if (activity == null) {
            return null;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        String value = textView.getText().toString();
        return ViewUtils.isNullOrEmpty(value) ? null : value;
    }

    public static void setChildVisible(View activity, int viewId, boolean visible) {
        int status = View.GONE;
        if (visible) {
            status = View.VISIBLE;
        }

        // Maps true to VISIBLE and false to GONE; a missing view is ignored.
        setChildVisibility(activity, viewId, status);
    }

    public static void setVisibleById(Activity activity, int viewId, boolean visible) {
        View child = activity.findViewById(viewId);
        if (child != null) {
            // View.findViewById returns the view itself when its id matches, so this sets the
            // visibility of child.
            setChildVisible(child, viewId, visible);
        }
    }

    public static void setVisibilityById(Activity activity, int viewId, int visibility) {
        if (activity != null) {
            View view = activity.findViewById(viewId);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    public static void setChildVisibility(View activity, int viewId, int visibility) {
        if (activity != null) {
            View child = activity.findViewById(viewId);
            if (child != null) {
                child.setVisibility(visibility);
            }
        }
    }

    public static void setEnabled2(View activity, boolean enabled) {
        // Starts at depth 0, so the root and up to nine levels of descendants below it are
        // changed.
        setEnabledRecursive(activity, enabled, 0);
    }

    /**
     * When hide is true, false maps to INVISIBLE, which keeps the view's space in the layout;
     * otherwise it maps to GONE, which frees that space.
     */
    public static void setVisibilityOrHide(View activity, int viewId, boolean visible, boolean hide) {
        if (!hide) {
            setChildVisible(activity, viewId, visible);
        } else {
            int visibility = View.INVISIBLE;
            if (visible) {
                visibility = View.VISIBLE;
            }
            setChildVisibility(activity, viewId, visibility);
        }
    }

    private static void setEnabledRecursive(View activity, boolean enabled, int depth) {
        if (activity == null) {
            return;
        }

        // A view at depth 10 or deeper, and everything under it, keeps its current enabled state.
        if (depth >= 10) {
            // TODO: je ok? ne more huge struktur bit?
            return;
        }

        activity.setEnabled(enabled);
        // if the activity is a viewgroup, setEnabledRecursive(enabled) on every child
        if(activity instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)activity;
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                setEnabledRecursive(viewGroup.getChildAt(index), enabled, depth + 1);
            }
        }
    }

    public static void setCheckedInActivity(Activity activity, int viewId, boolean checked) {
        if (activity == null) {
            return;
        }

        CompoundButton toggle = (CompoundButton) activity.findViewById(viewId);
        // Throws if the id finds no view; the same holds for isChecked2 and setChecked2 below.
        toggle.setChecked(checked);
    }

    public static boolean isChecked2(View activity, int viewId) {
        return activity != null && ((CompoundButton) activity.findViewById(viewId)).isChecked();
    }

    public static void setChecked2(View activity, int viewId, boolean checked) {
        if (activity == null) {
            return;
        }

        CompoundButton toggle = (CompoundButton) activity.findViewById(viewId);
        toggle.setChecked(checked);
    }

    public static String getAddedOrStoredPrefix(FormState formState) {
        Context c = PantheonRAApplication.getContext();

        boolean isNew = formState.isNew;
        // Picks the added prefix for a new record and the stored prefix for an existing one, using
        // the application context.
        return isNew ? c.getString(R.string.toast_added_prefix) : c.getString(R.string.toast_stored_prefix);
    }

    public static void removeFromParent(View view) {
        // A detached view has a null parent and is left alone. A parent that is not a ViewGroup
        // makes the cast in getParentGroup throw.
        ViewGroup parent = getParentGroup(view);
        if (parent != null) {
            parent.removeView(view);
        }
    }

    public static void maskText(View activity, int viewId) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        if (textView != null) {
            // Text entered afterwards is displayed through PasswordMask; unmaskText restores the
            // raw text by setting the transformation to null.
            textView.setTransformationMethod(new PasswordMask());
        }
    }

    public static void unmaskText(View activity, int viewId) {
        if (activity == null) {
            return;
        }

        TextView textView = (TextView) activity.findViewById(viewId);
        if (textView != null) {
            textView.setTransformationMethod(null);
        }
    }

    public static void replaceView(View toReplace, View replacement) {
        ViewGroup parent = getParentGroup(toReplace);
        if (parent == null) {
            return;
        }

        // The index is read before removal. The replacement is taken out of any current parent
        // first because ViewGroup.addView throws for a child that already has a parent.
        int index = parent.indexOfChild(toReplace);
        removeFromParent(toReplace);
        removeFromParent(replacement);
        parent.addView(replacement, index);
    }

    public static ViewGroup getParentGroup(View view) {
        // Returns null for a view with no parent.
        return (ViewGroup) view.getParent();
    }

    /**
     * A denied or null operation shows a toast and finishes the activity, and the method returns
     * false. A null operation gets the generic permission-denied message, while a denied one gets
     * its own error resource.
     */
    public static boolean enforcePermission(SecurityOperation operation, Activity activity) {
        if (operation != null) {
            if (LoginManager.hasPermission(operation)) {
                return true;
            }

            ViewUtils.showShortToastRes(operation.getErrorResId());
            activity.finish();
            return false;
        }

        ViewUtils.showShortToastRes(R.string.toast_permission_denied);
        activity.finish();
        return false;
    }

    /**
     * Same decision as enforcePermission, but the activity stays open.
     */
    public static boolean checkPermission(SecurityOperation operation) {
        if (operation != null) {
            if (LoginManager.hasPermission(operation)) {
                return true;
            }

            ViewUtils.showShortToastRes(operation.getErrorResId());
            return false;
        }

        ViewUtils.showShortToastRes(R.string.toast_permission_denied);
        return false;
    }

    public static boolean checkMaster() {
        // Refuses with a toast on any device that Settings does not report as the master.
        if (!Settings.isMasterDevice()) {
            showShortToastRes(R.string.toast_permission_only_master);
            return false;
        }

        return true;
    }

    /**
     * code is a string resource id. When the application context is null, no toast is shown and
     * nothing is reported.
     */
    public static void showShortToast(int code) {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, code, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDemoDisabledToast() {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, R.string.toast_disabled_in_demo, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(int code) {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, code, Toast.LENGTH_LONG).show();
        }
    }

    public static void showShortToastById(int messageId) {
        // Passes through showShortToastRes to showShortToast, which does the work.
        showShortToastRes(messageId);
    }

    public static void showLongToastById(int messageId) {
        showLongToast(messageId);
    }

    public static void showShortToastRes(int messageId) {
        showShortToast(messageId);
    }

    public static void showShortToastText(CharSequence charSequence) {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, charSequence, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showShortFormattedToast(int baseStringId, Object... args) {
        Context context = PantheonRAApplication.getContext();
        if (context != null) {
            // The arguments fill the resource string's format placeholders, so a placeholder such
            // as %1$s takes args[0].
            String messageString = context.getString(baseStringId, args);
            Toast.makeText(context, messageString, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongFormattedToast(int baseStringId, Object... args) {
        Context context = PantheonRAApplication.getContext();
        if (context != null) {
            String messageString = context.getString(baseStringId, args);
            Toast.makeText(context, messageString, Toast.LENGTH_LONG).show();
        }
    }

    public static void showLongCharSequenceToast(CharSequence charSequence) {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, charSequence, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Behaves the same as showLongCharSequenceToast; showShortCharSequenceToast and
     * showShortToastText match each other in the same way.
     */
    public static void showLongToastText(CharSequence charSequence) {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, charSequence, Toast.LENGTH_LONG).show();
        }
    }

    public static void showShortCharSequenceToast(CharSequence charSequence) {
        Context c = PantheonRAApplication.getContext();
        if (c != null) {
            Toast.makeText(c, charSequence, Toast.LENGTH_SHORT).show();
        }
    }
}
