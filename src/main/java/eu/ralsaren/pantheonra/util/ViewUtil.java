/*
 * Static helpers for Android screens: they read and write typed values in views found by id under
 * a parent View or an Activity, fill and read spinners, show toasts, check permissions and the
 * master-device setting, toggle visibility and enabled state, add menu items, and refresh
 * adapters. Most lookups return early when the parent is null. All decimal formatting and parsing
 * goes through one static DecimalFormat, and each call changes its fraction-digit or parse
 * settings, which then stay in place for later calls. Spinner setters and getters work in pairs: a
 * getter reads back the kind of item its setter loaded.
 */
package eu.ralsaren.pantheonra.util;

import app.util.PasswordMask;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import app.model.Entity;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import app.mode.SessionManager;
import app.money.Money;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.undo.UndoToken;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every member is static, so the only state shared between callers is the decimal format and the
 * view-id counter.
 */
public class ViewUtil {

    /**
     * Menu.FIRST is 1, so these ids run from NEW = 1 to CONFIRM = 24, and SCAN's literal 25
     * continues the sequence without clashing with any of them.
     */
    public static final int NEW = Menu.FIRST;
    public static final int SAVE = Menu.FIRST+1;
    public static final int CANCEL = Menu.FIRST+2;
    public static final int SELECT = Menu.FIRST+3;
    public static final int UPLOAD = Menu.FIRST+4;
    public static final int PRINT = Menu.FIRST+5;
    public static final int STORNO = Menu.FIRST+6;
    public static final int SEARCH = Menu.FIRST+7;
    public static final int WAREHOUSE = Menu.FIRST+8;
    public static final int DELETE = Menu.FIRST+9;
    public static final int DRAWER = Menu.FIRST+10;
    public static final int PAY = Menu.FIRST+11;
    public static final int NOTE = Menu.FIRST+12;
    public static final int PDF = Menu.FIRST+13;
    public static final int REFRESH = Menu.FIRST+14;
    public static final int DEACTIVATE = Menu.FIRST+15;
    public static final int IMPORT = Menu.FIRST+16;
    public static final int INVOICES = Menu.FIRST+17;
    public static final int PARTNERS = Menu.FIRST+18;
    public static final int USER = Menu.FIRST+19;
    public static final int OPTIONS = Menu.FIRST+20;
    public static final int HELP = Menu.FIRST+21;
    public static final int SHOW_QTY = Menu.FIRST+22;
    public static final int CONFIRM = Menu.FIRST+23;
    public static final int SCAN = 25;


    public static final String ENTITY_ID = "entity_id";

    /**
     * This single instance is shared by every setBDecimal and getBDecimal overload. Each setter
     * sets the minimum fraction digits to its own decimals argument before formatting, and the
     * getters turn on BigDecimal parsing. Both settings stay on the object for later callers.
     */
    private static DecimalFormat defaultBDFormat = new DecimalFormat();

    static {
        // The symbols are fixed to '.' for decimals and ',' for grouping, whatever the device
        // locale is. This keeps formatted output and the fallback parse in getBDecimal consistent
        // with each other.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        defaultBDFormat.setDecimalFormatSymbols(dfs);
    }

    ///BEGIN - Android view to primitives conversions

    public static String getText(View parent, int viewId){
        // Empty text is returned as null, so callers and the numeric getters treat an empty field
        // and a missing parent the same way. The cast assumes that the id exists and names a
        // TextView.
        if(parent == null) return null;
        TextView view = (TextView) parent.findViewById(viewId);
        String value = view.getText().toString();
        if(isEmpty(value)) return null;
        return value;
    }

    public static String getText(Activity activity, int viewId){
        if(activity == null) return null;
        TextView view = (TextView) activity.findViewById(viewId);
        String value = view.getText().toString();
        if(isEmpty(value)) return null;
        return value;
    }

    /**
     * Unlike getText, this never returns null: both a null parent and empty text give "".
     */
    public static String getTextSafe(View parent, int viewId){
        if(parent == null) return "";
        TextView view = (TextView) parent.findViewById(viewId);
        return view.getText().toString();
    }

    public static String getTextSafe(Activity activity, int viewId){
        if(activity == null) return "";
        TextView view = (TextView) activity.findViewById(viewId);
        return view.getText().toString();
    }

    /**
     * A null value is passed through to TextView, which shows it as empty text. A missing id is
     * not guarded here, unlike the Activity overload.
     */
    public static void setText(View parent, int viewId, String value){
        if(parent == null) return;
        TextView view = (TextView) parent.findViewById(viewId);
        view.setText(value);
    }

    /**
     * A null value leaves the current text unchanged, where setText would clear it.
     */
    public static void setTextSafe(View parent, int viewId, String value){
        if(parent == null) return;
        if(value == null) return;
        TextView view = (TextView) parent.findViewById(viewId);
        view.setText(value);
    }

    /**
     * The Activity overload checks the looked-up view and does nothing if the id is not in the
     * current layout.
     */
    public static void setText(Activity activity, int viewId, String value){
        if(activity == null) return;
        View v =activity.findViewById(viewId);
        if(v == null) return;
        TextView view = (TextView) v;
        view.setText(value);
    }

    /**
     * Delegates with decimals 0, so whole values show no fraction, and up to four fraction digits
     * appear only when the value has them.
     */
    public static void setBDecimal(View parent, int viewId, Money value){
        setBDecimal(parent, viewId, value, 0);
    }

    public static void setBDecimal(Activity activity, int viewId, Money value){
        setBDecimal(activity, viewId, value, 0);
    }

    public static void setBDecimal(View parent, int viewId, Money value, int decimals){
        if(parent == null) return;
        // Example: with decimals 2, the value 2.5 shows as "2.50". With the maximum of 4, the
        // value 1.23456 is rounded to "1.2346". A null value writes "" instead.
        defaultBDFormat.setMinimumFractionDigits(decimals);
        defaultBDFormat.setMaximumFractionDigits(4);

        TextView decimal = (TextView) parent.findViewById(viewId);
        String result = "";
        if(value != null){
            result = defaultBDFormat.format(value);
        }
        decimal.setText(result);
    }

    /**
     * The text comes from Format.localCurrency, not from defaultBDFormat, so the fraction-digit
     * settings above do not affect it. Null writes "".
     */
    public static void setBDecimalFormatedCurrency(View parent, int viewId, Money value, int decimals){
        if(parent == null) return;
            TextView decimal = (TextView) parent.findViewById(viewId);
            String result = "";
            if(value != null){
                result = Format.localCurrency(value);
            }
            decimal.setText(result);
    }

    /**
     * Same as setBDecimalFormatedCurrency, but formats with Format.localCurrencyWithSymbol.
     */
    public static void setBDecimalFormatedCurrencyWithSymbol(View parent, int viewId, Money value, int decimals){
        if(parent == null) return;
        TextView decimal = (TextView) parent.findViewById(viewId);
        String result = "";
        if(value != null){
            result = Format.localCurrencyWithSymbol(value);
        }
        decimal.setText(result);
    }

    /**
     * The view is looked up before the shared format is touched, so a missing id returns without
     * changing the format settings.
     */
    public static void setBDecimal(Activity activity, int viewId, Money value, int decimals){
        if(activity == null) return;
        View v =activity.findViewById(viewId);
        if(v == null) return;
        defaultBDFormat.setMinimumFractionDigits(decimals);
        defaultBDFormat.setMaximumFractionDigits(4);

        TextView decimal = (TextView) v;

        String result = "";
        if(value != null){
            result = defaultBDFormat.format(value);
        }
        decimal.setText(result);
    }

    /**
     * Prikriva osjetljive podatke u TextView elementima
     * @param parent view u kojem se viewId trazi
     * @param viewId ID TextView elementa koji treba prikriti
     */
    public static void maskSensitiveData(View parent, int viewId){
        // Installs a PasswordMask as the transformation method, which changes only how the text is
        // displayed. getText still returns the real content. A missing view is skipped.
        if(parent == null) return;
        TextView tv = (TextView) parent.findViewById(viewId);
        if(tv != null) tv.setTransformationMethod(new PasswordMask());
    }

    /**
     * Prikriva osjetljive podatke u TextView elementima
     * @param act aktivnost u kojoj se viewId trazi
     * @param resourceId ID TextView elementa koji treba prikriti
     */
    public static void maskSensitiveData(Activity act, int resourceId){
        if(act == null) return;
        TextView view = (TextView) act.findViewById(resourceId);
        if(view!=null) view.setTransformationMethod(new PasswordMask());
        }

    /**
     * Vraca prikrivene podatke u TextView elementima
     * @param parent view u kojem se viewId trazi
     * @param viewId ID TextView elementa kojem treba ukloniti prikrivanje
     */
    public static void resetMask(View parent, int viewId){
        // Clearing the transformation method undoes maskSensitiveData, so the stored text is shown
        // as it is.
        if(parent == null) return;
        TextView tv = (TextView) parent.findViewById(viewId);
        if(tv != null) tv.setTransformationMethod(null);
    }

    /**
     * Returns null for a null parent, for empty text, and for text Double.valueOf rejects, so
     * callers cannot tell invalid input from empty input.
     */
    public static Double getDouble(View parent, int viewId){
        if(parent == null) return null;
        String value = getText(parent, viewId);
        if(isEmpty(value)) return null;
        try{
            return Double.valueOf(value);
        }catch(NumberFormatException e){
            return null;
        }
    }

    public static Double getDouble(Activity activity, int viewId){
        if(activity == null) return null;
        String value = getText(activity, viewId);
        if(isEmpty(value)) return null;
        try{
            return Double.valueOf(value);
        }catch(NumberFormatException e){
            return null;
        }
    }

    /**
     * The text is first given to the Money constructor. If that throws NumberFormatException, it
     * is parsed again with defaultBDFormat, which accepts ',' grouping. So "1,234.50" can read
     * back as 1234.50. DecimalFormat parses from the start and stops at the first unusable
     * character, so "12abc" gives 12. Null is returned only when nothing at the start can be
     * parsed.
     */
    public static Money getBDecimal(View parent, int viewId){
        if(parent == null) return null;
        String value = getText(parent, viewId);
        if(isEmpty(value)) return null;

        try{
            return new Money(value);
        }catch(NumberFormatException e){
            // This switches the shared format to return BigDecimal, which the cast below relies
            // on. The flag stays set for every later parse.
            defaultBDFormat.setParseBigDecimal(true);

            try {
                Log.debug("Formating BDecimal", "Defuault parse value: " + new Money((BigDecimal) defaultBDFormat.parse(value)));
                return new Money((BigDecimal) defaultBDFormat.parse(value));
            } catch (ParseException e1) {
                Log.debug("Formating BDecimal", "Error parse value: " + value + " before was null");
                return null;
            }
        }
    }

    /**
     * Same two-step parse as the View overload, but without the debug logging.
     */
    public static Money getBDecimal(Activity activity, int viewId){
        if(activity == null) return null;
        String value = getText(activity, viewId);
        if(isEmpty(value)) return null;

        try{
            return new Money(value);
        }catch(NumberFormatException e){
            // Same fallback as the View overload.
            defaultBDFormat.setParseBigDecimal(true);
            try {
                return new Money((BigDecimal) defaultBDFormat.parse(value));
            } catch (ParseException e1) {
                return null;
            }
        }
    }

    /**
     * Unlike getBDecimal, a failure of the fallback parse is thrown as ParseException rather than
     * turned into null. A null result therefore always means a null parent or empty text.
     */
    public static Money getBDecimalWE(View parent, int viewId) throws ParseException {
        if(parent == null) return null;
        String value = getText(parent, viewId);
        if(isEmpty(value)) return null;
        try{
            return new Money(value);
        }catch(NumberFormatException e){
            defaultBDFormat.setParseBigDecimal(true);
            return new Money((BigDecimal) defaultBDFormat.parse(value));
        }
    }

    public static Money getBDecimalWE(Activity activity, int viewId) throws ParseException{
        if(activity == null) return null;
        String value = getText(activity, viewId);
        if(isEmpty(value)) return null;
        try{
            return new Money(value);
        }catch(NumberFormatException e){
            defaultBDFormat.setParseBigDecimal(true);
            return new Money((BigDecimal) defaultBDFormat.parse(value));
        }
    }

    /**
     * Uses Double.toString, so 2.0 shows as "2.0" and 1.0E7 keeps exponent form. Null clears the
     * field.
     */
    public static void setDouble(View parent, int viewId, Double value){
        if(parent == null) return;
        TextView view = (TextView) parent.findViewById(viewId);
        view.setText(value == null ? null : value.toString());
    }

    public static void setDouble(Activity activity, int viewId, Double value){
        if(activity == null) return;
        TextView view = (TextView) activity.findViewById(viewId);
        view.setText(value == null ? null : value.toString());
    }

    /**
     * Only whole numbers within long range parse: "12.0" or an overflowing value gives null, just
     * like empty text.
     */
    public static Long getLong(View parent, int viewId){
        if(parent == null) return null;
        String value = getText(parent, viewId);
        if(isEmpty(value)) return null;
        try{
            return Long.valueOf(value);
        }catch(NumberFormatException e){
            return null;
        }

    }

    public static void setLong(View parent, int viewId, Long value){
        if(parent == null) return;
        TextView view = (TextView) parent.findViewById(viewId);
        view.setText(value == null ? null : value.toString());
    }

    /**
     * A null parent reads as unchecked. The cast accepts any CompoundButton, such as a CheckBox or
     * a Switch.
     */
    public static boolean getChecked(View parent, int viewId){
        if(parent == null) return false;
        CompoundButton checkBox = (CompoundButton) parent.findViewById(viewId);
        return checkBox.isChecked();
    }

    public static boolean getChecked(Activity activity, int viewId){
        if(activity == null) return false;
        CompoundButton checkBox = (CompoundButton) activity.findViewById(viewId);
        return checkBox.isChecked();
    }

    public static void setChecked(View parent, int viewId, boolean checked){
        if(parent == null) return;
        CompoundButton checkBox = (CompoundButton) parent.findViewById(viewId);
        checkBox.setChecked(checked);
    }

    public static void setChecked(Activity activity, int viewId, boolean checked){
        if(activity == null) return;
        CompoundButton checkBox = (CompoundButton) activity.findViewById(viewId);
        checkBox.setChecked(checked);
    }

    /**
     * Null is written as progress 0, so a later getSeek cannot tell it apart from a real 0.
     */
    public static void setSeek(View parent, int viewId, Integer value){
        if(parent == null) return;
        SeekBar seekBar = (SeekBar) parent.findViewById(viewId);
        seekBar.setProgress(value == null ? 0 : value);
    }

    /**
     * Returns null only for a null parent. Otherwise it returns the SeekBar's current progress.
     */
    public static Integer getSeek(View parent, int viewId){
        if(parent == null) return null;
        SeekBar seekBar = (SeekBar) parent.findViewById(viewId);
        return seekBar.getProgress();
    }





    ///END - Android view to primitives conversions

    public static <E extends Enum<E>> void setSpinnerEnum(View parent, int viewId, Context context, Class<E> enumClass, E defaultValue){
        // Shows every constant of enumClass in declaration order, with the platform spinner
        // layouts. A missing spinner is reported to CrashReporter instead of throwing. The default
        // is selected without animation.
        if(parent == null) return;
        if(context == null) return;

        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }
        ArrayAdapter<E> adapter = new ArrayAdapter<E>(context, android.R.layout.simple_spinner_item, enumClass.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        if(defaultValue != null) spin.setSelection(adapter.getPosition(defaultValue), false);
    }

    /**
     * The spinner order is the HashSet's iteration order, copied into a list. It is not insertion
     * order and can differ between sets that hold the same elements.
     */
    public static <E> void setSpinnerHashSet(View parent, int viewId, Context context, HashSet<E> defaultValues, E selected){
        if(parent == null) return;
        if(context == null) return;

        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        ArrayAdapter<E> adapter = new ArrayAdapter<E>(context, android.R.layout.simple_spinner_item, new ArrayList<E>(defaultValues));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        if(selected != null) spin.setSelection(adapter.getPosition(selected), false);
    }

    /**
     * Uses isInstance, so subclasses of the given class are also accepted. The enum and list
     * getters below require the exact class.
     */
    public static <E> E getSpinnerHashSet(View parent, int viewId, Class<E> test){
        if(parent == null) return null;
        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }
        if(spin.getSelectedItem() == null) return null;
        if(test.isInstance(spin.getSelectedItem())){
            return test.cast(spin.getSelectedItem());
        }
        return null;
    }

    /**
     * Puni spinner vrijednostima enumeracije, uz praznu (null) stavku na prvom mjestu,
     * i odabire predanu vrijednost ako nije null.
     */
    public static <E extends Enum<E>> void setSpinnerEnumWithNull(View parent, int viewId, Context context, Class<E> enumClass, E defaultSelect){
        // The wrapper array puts a null entry first, shown as "...". For an enum {A, B} the items
        // are [..., A, B], and a defaultSelect of B is found at position 2 because EnumWrapper
        // equality compares the wrapped value. A null defaultSelect leaves the spinner on its
        // current position.
        if(parent == null) return;
        if(context == null) return;

        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        ArrayAdapter<EnumWrapper<E>> adapter = new ArrayAdapter<EnumWrapper<E>>(context, android.R.layout.simple_spinner_item, getEnumWrapper(enumClass.getEnumConstants()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        if(defaultSelect != null) spin.setSelection(adapter.getPosition(new EnumWrapper<E>(defaultSelect)), false);
    }

    /**
     * Selecting the "..." entry gives null. A wrapped value is returned only if its runtime class
     * equals enumClass exactly.
     */
    public static <E extends Enum<E>> E getSpinnerEnumWithNull(View parent, int viewId, Class<E> enumClass){
        if(parent == null) return null;

        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if(spin.getSelectedItem() != null && spin.getSelectedItem().getClass().equals(EnumWrapper.class)){
            if(((EnumWrapper) spin.getSelectedItem()).enumValue == null){
                return null;
            }else if (((EnumWrapper) spin.getSelectedItem()).enumValue.getClass().equals(enumClass)){
                return enumClass.cast(((EnumWrapper) spin.getSelectedItem()).enumValue);
            }
        }

        return null;
    }

    /**
     * Array.newInstance is used because Java cannot create a generic array directly. The array is
     * one longer than the constants, so slot 0 holds the null entry and constant i goes to slot
     * i+1.
     */
    private static <E extends Enum<E>> EnumWrapper<E>[] getEnumWrapper(E[] enumValues){
        EnumWrapper<E>[] wrap = (EnumWrapper<E>[]) Array.newInstance(EnumWrapper.class, enumValues.length+1);
        wrap[0] = new EnumWrapper<E>(null);
        for(int i = 0; i < enumValues.length; i++){
            wrap[i+1] = new EnumWrapper<E>(enumValues[i]);
        }
        return wrap;
    }

    /**
     * Lets an enum spinner hold an "empty" choice: toString supplies the label, and
     * equals/hashCode let ArrayAdapter.getPosition find an entry by its wrapped value.
     */
    private static class EnumWrapper<E extends Enum<E>> {
        E enumValue;

        public EnumWrapper(E enumValue){
            this.enumValue = enumValue;
        }

        @Override
        public String toString(){
            // Labels come from the enum's toString. The null entry shows "...".
            if(enumValue != null) return enumValue.toString();
            else return "...";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EnumWrapper<?> that = (EnumWrapper<?>) o;

            // Two wrappers are equal when they hold the same constant, or when both hold null.
            // This is what getPosition in setSpinnerEnumWithNull relies on.
            return enumValue != null ? enumValue.equals(that.enumValue) : that.enumValue == null;
        }

        @Override
        public int hashCode() {
            // The null entry hashes to 0, consistent with equals.
            return enumValue != null ? enumValue.hashCode() : 0;
        }
    }

    /**
     * Uses the Activity both to find the spinner and as the adapter context, so no separate
     * context argument is needed.
     */
    public static <E extends Enum<E>> void setSpinnerEnum(Activity activity, int viewId, Class<E> enumClass, E defaultValue){
        if(activity == null) return;
        Spinner spin = (Spinner) activity.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }
        ArrayAdapter<E> adapter = new ArrayAdapter<E>(activity, android.R.layout.simple_spinner_item, enumClass.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        if(defaultValue != null) spin.setSelection(adapter.getPosition(defaultValue), false);
    }

    /**
     * Same as the Activity overload of setSpinnerEnum, except the closed spinner uses the app's
     * simple_spinner_item_small layout. The drop-down list keeps the platform layout.
     */
    public static <E extends Enum<E>> void setSpinnerSmallEnum(Activity activity, int viewId, Class<E> enumClass, E defaultValue){
        if(activity == null) return;
        Spinner spin = (Spinner) activity.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }
        ArrayAdapter<E> adapter = new ArrayAdapter<E>(activity, R.layout.simple_spinner_item_small, enumClass.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        if(defaultValue != null) spin.setSelection(adapter.getPosition(defaultValue), false);
    }

    //TODO: pa ajd sad, ali ovdje postoji cast metoda i bilo bi dakle prikladno u ovim metodama bacati castException
    public static <E extends Enum<E>> E getSpinnerEnum(View parent, int viewId, Class<E> enumClass){
        // Matches on the exact runtime class. Enum constants declared with their own body have an
        // anonymous subclass as their class, so they read back as null here.
        if(parent == null) return null;
        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }
        if(spin.getSelectedItem() != null && spin.getSelectedItem().getClass().equals(enumClass)){
            return enumClass.cast(spin.getSelectedItem());
        }
        return null;
    }

    /**
     * Activity counterpart of the View overload, with the same exact-class rule.
     */
    public static <E extends Enum<E>> E getSpinnerEnum(Activity activity, int viewId, Class<E> enumClass){
        if(activity == null) return null;
        Spinner spin = (Spinner) activity.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }
        if(spin.getSelectedItem() != null && spin.getSelectedItem().getClass().equals(enumClass)){
            return enumClass.cast(spin.getSelectedItem());
        }
        return null;
    }

    /**
     * Loads the given list into the spinner and selects defaultValue by equals through
     * getPosition.
     */
    public static <T> void setSpinnerEntity(View parent, int viewId, Context context, ArrayList<T> testEntity, T defaultValue){
        if(parent==null) return;
        if(context == null) return;

        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, testEntity);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        if(defaultValue != null) spin.setSelection(adapter.getPosition(defaultValue), false);
    }

    /**
     * Pairs with setSpinnerEntity when the items are Entity objects and only their id is needed.
     */
    public static <T extends Entity> Long getSpinnerEntityId(View parent, int viewId, Class<T> entityClass){

        if(parent == null) return null;
        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }
        if(spin.getSelectedItem() != null && spin.getSelectedItem().getClass().equals(entityClass)){
            // Only an item whose class is exactly entityClass is accepted. Its public rowId field is
            // returned, which may itself be null.
            return entityClass.cast(spin.getSelectedItem()).rowId;
        }


        return null;
    }

    /**
     * Silently does nothing when the spinner or the context is null. The overloads that look the
     * spinner up by id report a missing spinner instead.
     */
    public static <T> void setSpinnerList(Spinner spin, Context context, ArrayList<T> testEntity, T defaultValue){

        if(spin != null && context != null){
            ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, testEntity);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(adapter);
            if(defaultValue != null) spin.setSelection(adapter.getPosition(defaultValue), false);
        }
    }

    /**
     * Resolves the spinner by id, reports it to CrashReporter when it is missing, and then
     * delegates to the array overload.
     */
    public static <T> void setSpinnerList(View parent, int viewId, Context context, T[] testEntity, T defaultValue){
        if(parent == null) return;
        if(context == null) return;

        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        setSpinnerList(spin, context, testEntity, defaultValue);
    }

    /**
     * Array form of setSpinnerList, with the same null handling and default selection.
     */
    public static <T> void setSpinnerList(Spinner spin, Context context, T[] testEntity, T defaultValue){
        if(spin != null && context != null){
            ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, testEntity);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(adapter);
            if(defaultValue != null) spin.setSelection(adapter.getPosition(defaultValue), false);
        }
    }

    /**
     * Returns the selected item only if its class is exactly the requested class. A subclass
     * instance or no selection gives null.
     */
    public static <T> T getSpinnerList(View parent, int viewId, Class<T> testEnum){

        if(parent == null) return null;
        Spinner spin = (Spinner) parent.findViewById(viewId);
        if(spin == null){
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        if(spin.getSelectedItem() != null && spin.getSelectedItem().getClass().equals(testEnum)){
            return testEnum.cast(spin.getSelectedItem());
        }


        return null;
    }

    /**
     * Every toast helper below takes the application context from PantheonRAApplication and does
     * nothing while it is null, so they do not need an Activity.
     */
    public static void toastDemo(){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
            Toast toast = Toast.makeText(context, R.string.toast_disabled_in_demo, Toast.LENGTH_SHORT);
            toast.show();
    }

    /**
     * Short toast with caller-supplied text.
     */
    public static void toast(CharSequence text){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toast(int textId){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(CharSequence text){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The resource string is formatted with args through Context.getString. A call with no extra
     * arguments resolves to the toastLong(int) overload, because Java prefers the fixed-arity
     * method.
     */
    public static void toastLong(int textId, Object... args) {
        Context context = PantheonRAApplication.getContext();
        if (context == null) return;
        String msg = context.getString(textId, args);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void toastLong(int textId){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast.makeText(context, textId, Toast.LENGTH_LONG).show();
    }

    /**
     * Same short toast as toast(CharSequence). The separate name only marks the call as an error
     * message.
     */
    public static void toastError(CharSequence text){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void toastError(CharSequence text, Object... args){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        // The text is used as a format pattern in the default locale, so "%d failed" with 3 shows
        // "3 failed". A call with only text selects the non-varargs overload, where '%' stays
        // literal.
        Toast toast = Toast.makeText(context, String.format(Locale.getDefault(), text.toString(), args), Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void toastError(int textId){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void toastError(int textId, Object... args) {
        Context context = PantheonRAApplication.getContext();
        if (context == null) return;
        // Formats the resource string with args, like toastLong(int, Object...), but shows it for
        // the short duration.
        String msg = context.getString(textId, args);
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Long-duration error toasts, for text or for a string resource.
     */
    public static void toastErrorLong(CharSequence text){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void toastErrorLong(int textId){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Security toasts are short toasts used by the permission and master-device checks below.
     */
    public static void toastSecurity(CharSequence text){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void toastSecurity(int textId){
        Context context = PantheonRAApplication.getContext();
        if(context == null) return;
        Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * hasPermission inicira toast poruku ako executor ne posjeduje zadanu permisiju
     * @param permission zadana permisija
     * @return true, ako executor posjeduje zadanu permisiju
     */
    public static boolean hasPermission(Permission permission){
        // A null permission is treated as denied. Otherwise the permission is mapped to
        // app.mode.Permission by its enum name, so both enums must have a constant with the same
        // name or valueOf throws IllegalArgumentException. On denial, the permission's own error
        // text is shown.
        if(permission == null){
            toastSecurity(R.string.toast_permission_denied);
            return false;
        }

        if(SessionManager.hasPermission(app.mode.Permission.valueOf(permission.name())) == false){
            toastSecurity(permission.getErrId());
            return false;
        }else{
            return true;
        }
    }

    /**
     * isMasterDevice vraća informaciju je li ovaj uređaj glavni (master) uređaj; ako nije, prikazuje toast poruku
     * @return true, ako je uređaj glavni uređaj
     */
    public static boolean isMasterDevice(){
        // Shows the master-only message and returns false when Settings reports that this device
        // is not the master.
        if(Settings.isMasterDevice() == false){
            toastSecurity(R.string.toast_permission_only_master);
            return false;
        }

        return true;
    }

    /**
     * A null activity also counts as failure: nothing is finished, but the toast is still shown
     * and false is returned.
     */
    public static boolean checkIsMasterDeviceOrFinish(Activity activity){
        if(activity == null || !Settings.isMasterDevice()){
            if(activity != null){
                activity.finish();
            }
            toastSecurity(R.string.toast_permission_only_master);
            return false;
        }
        return true;
    }

    /**
     * checkPermissionOrFinish vraca informaciju o tome posjeduje li user zadanu permisiju, a ako ne, zatvara activity
     * @param permission zadana permisija
     * @param activity activity za koji provjeravamo posjeduje li user permisiju
     * @return true ako user posjeduje zadanu permisiju
     * */
    public static boolean checkPermissionOrFinish(Permission permission, Activity activity){
        // Same decision as hasPermission, but also finishes the activity on denial, so the
        // activity must not be null. Callers should stop their setup when false is returned.
        if(permission == null){
            toastSecurity(R.string.toast_permission_denied);
            activity.finish();
            return false;
        }

        if(SessionManager.hasPermission(app.mode.Permission.valueOf(permission.name())) == false){
            toastSecurity(permission.getErrId());
            activity.finish();
            return false;
        }else{
            return true;
        }
    }

    /**
     * No guard for a missing id: the lookup result is used directly.
     */
    public static void setEnabled(View parent, int viewId, boolean enabled){
        if(parent == null) return;
        View view = parent.findViewById(viewId);
        view.setEnabled(enabled);
    }

    /**
     * Starts the recursion at depth 0. See _deepEnabled for how deep it goes.
     */
    public static void deepEnabled(View parent, boolean enabled){
        _deepEnabled(parent, enabled, 0);
    }

    /**
     * A missing id is ignored, so the call is harmless on layouts that lack the view.
     */
    public static void setVisibility(View parent, int resourceId, int visibility){
        if(parent != null){
            View v = parent.findViewById(resourceId);
            if(v!=null) v.setVisibility(visibility);

        }
    }

    public static void setVisibility(Activity act, int resourceId, int visibility){
        if(act != null){
            View v = act.findViewById(resourceId);
            if(v!=null) v.setVisibility(visibility);
        }
    }

    /**
     * Hiding uses GONE, which also removes the view's space from the layout. The view must not be
     * null.
     */
    public static void setVisibility(View v, boolean visible){
        if(visible){
            v.setVisibility(View.VISIBLE);
        }else{
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Maps true and false to VISIBLE and GONE, then uses the id-based overload with its null
     * checks.
     */
    public static void setVisibility(View parent, int resourceId, boolean isVisible)
    {
        setVisibility(parent, resourceId, isVisible ? View.VISIBLE : View.GONE);
    }

    /** Postavlja vidljivost na parent elementu
     * @param parent fragment elementa
     * @param resourceId ID elementa
     * @param isVisible vidljivost elementa
     * @param useInvisible koristiti paramater View.INVISIBLE koji zauzima prostor ekrana */
    public static void setVisibility(View parent, int resourceId, boolean isVisible, boolean useInvisible){
        // With useInvisible true, a hidden view becomes INVISIBLE and keeps its layout space.
        // Otherwise it becomes GONE.
        if(useInvisible == false){
            setVisibility(parent, resourceId, isVisible);

        }else{
            setVisibility(parent, resourceId, isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Postavlja vidljivost na parent elementu
     * @param a aktivnost elementa
     * @param resourceId ID elementa
     * @param isVisible vidljivost elementa */
    public static void setVisibility(Activity a, int resourceId, boolean isVisible){
        // The found view is passed back in as the parent. View.findViewById matches the view's own
        // id first, so the same view gets the visibility. The activity must not be null.
        View v = a.findViewById(resourceId);
        if(v != null) setVisibility(v, resourceId, isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the state on the view and recurses into its ViewGroup children. Children are visited
     * only while depth+1 < 10, so from depth 0 the root and nine levels below it change, and
     * anything deeper keeps its state.
     */
    private static void _deepEnabled(View parent, boolean enabled, int depth){
        if(parent == null) return;
        parent.setEnabled(enabled);
        if(parent instanceof ViewGroup && depth+1 < 10){
            ViewGroup vg = (ViewGroup) parent;
            for(int i = 0; i < vg.getChildCount(); i++){
                View view = vg.getChildAt(i);
                _deepEnabled(view, enabled, depth+1);
            }
        }
    }

    /**
     * Only null and the zero-length string count as empty. Whitespace-only text is passed on to
     * the parsers, which then reject it.
     */
    private static boolean isEmpty(String value){
        return value == null || "".equals(value);
    }

    /**
     * Multiplies by the display density: 16 dp on a density-2.0 screen gives 32 px.
     */
    public static float getPixelFromDP(float dpvalue, Context c ){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpvalue, c.getResources().getDisplayMetrics());
    }

    /**
     * Inverse of getPixelFromDP: 32 px at density 2.0 gives 16 dp.
     */
    public static float getDPFromPixel(float pxValue, Context c){
        return pxValue / c.getResources().getDisplayMetrics().density;
    }

    /**
     * The order values 4 and 5 place Cancel before Save. Both are always shown in the action bar
     * with their text.
     */
    public static void createSaveCancelMenuItems(Menu menu){
        menu.add(Menu.NONE, ViewUtil.SAVE, 5, R.string.menu_save)
                .setIcon(android.R.drawable.ic_menu_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, ViewUtil.CANCEL, 4, R.string.menu_cancel)
                .setIcon(android.R.drawable.ic_menu_revert)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Adds a NEW item with order 5 that always shows with text in the action bar.
     */
    public static void createAddMenuItem(Menu menu){
        menu.add(Menu.NONE, ViewUtil.NEW, 5,R.string.menu_new)
                .setIcon(R.drawable.ic_plus_grey)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Picks the added prefix for a new record and the stored prefix otherwise. Unlike the toast
     * helpers, it does not check the application context for null.
     */
    public static String getUndoTokenPrefix(UndoToken undoToken){
        if(undoToken.isNew){
            return PantheonRAApplication.getContext().getString(R.string.toast_added_prefix);
        }else{
            return PantheonRAApplication.getContext().getString(R.string.toast_stored_prefix);
        }
    }

    /**
     * The counter starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Zamjena za {@link View}.generateViewId() na starijim API razinama.
     * Vraca vrijednost koja se ne sudara s ID-jevima koje aapt generira za R.id.
     */
    private static int generateViewIdOlder() {
        // Compare-and-set loop: if another thread changes the counter between get and
        // compareAndSet, the set fails and the loop retries with the fresh value. After handing
        // out 0x00FFFFFF the counter wraps to 1, so results stay between 1 and 0x00FFFFFF.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Delegates to the platform's View.generateViewId.
     */
    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * The cast assumes the parent is a ViewGroup. A detached view gives null.
     */
    public static ViewGroup getParent(View view){
        return ((ViewGroup) view.getParent());
    }

    /**
     * Does nothing for a view without a parent.
     */
    public static void removeView(View view){
        ViewGroup parent = getParent(view);
        if(parent != null) parent.removeView(view);
    }

    /**
     * The index is read before anything is removed, so newView takes currentView's slot. newView
     * is also detached from any parent it already has, because ViewGroup.addView rejects a child
     * that still has a parent.
     */
    public static void replaceView(View currentView, View newView){
        ViewGroup parent = getParent(currentView);
        if(parent == null) return;
        int index = parent.indexOfChild(currentView);
        removeView(currentView);
        removeView(newView);
        parent.addView(newView, index);
    }

    /**
     * With a listView, the notify is posted to its message queue and runs later on the UI thread,
     * so the outer try cannot catch failures inside it. The runnable therefore has its own catch.
     * Without a listView, notifyDataSetChanged runs at once on the calling thread. A null adapter
     * is ignored.
     */
    public static void safeNotifyDataSetChanged(final BaseAdapter adapter, final ListView listView){ //final je da radi anonimna klasa post
        if(adapter == null) return;
        try{
            if (listView != null) { //ako je zadan listView
                listView.post(new Runnable() { //post ce se izvrsiti kada je listView spreman
                    public void run() {
                        try{
                            adapter.notifyDataSetChanged();
                        }catch(IllegalStateException e){
                            Log.errorWithThrowable("ViewUtil", "IllegalStateException u notifyDataSetChanged()", e);
                            CrashReporter.reportMessage("ListView adapter error");
                        }
                    }
                });
            }else{
                adapter.notifyDataSetChanged();
            }
        }catch(IllegalStateException e){
            Log.errorWithThrowable("ViewUtil", "IllegalStateException u notifyDataSetChanged()", e);
            CrashReporter.reportMessage("ListView adapter error");
        }
    }

    /**
     * Notifies immediately on the calling thread.
     */
    public static void safeNotifyDataSetChanged(final BaseAdapter adapter){
        safeNotifyDataSetChanged(adapter, null);
    }

    /**
     * The position is checked against the list's count when the runnable runs, not when it is
     * posted, because the data may change in between. Out-of-range positions are skipped. An
     * IllegalStateException thrown inside run is rethrown on the UI thread rather than reported.
     */
    public static void safeSetItemChecked(final ListView listView, final int position, final boolean checked){
        if(listView == null) return;
        try{
            listView.post(new Runnable() {
                public void run() {
                    try{
                        if(position >= 0 && position < listView.getCount()){
                            listView.setItemChecked(position, checked);
                        }
                    }catch (IllegalStateException e){
                        throw new IllegalStateException(e);
                    }
                }
            });
        }catch (IllegalStateException e){
            throw new IllegalStateException("ListView setItemChecked error", e);
        }
    }
}
