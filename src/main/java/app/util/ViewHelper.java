/*
 * Static helpers for Android screens. They show toasts through the application context, mask text
 * fields, and fill and read spinners. They read text, numbers and Money amounts from TextViews and
 * write them back. They also toggle enabled, checked and visibility state, add standard menu
 * items, check permissions and replace views. The only shared state is the static decimalFormat.
 * The Money parse fallbacks switch it to BigDecimal parsing, and setNumberTextWithDigits rewrites
 * its fraction digits, so each call leaves it in the state the next call sees. Most lookups by id
 * return null or do nothing on a null root; spinner lookups that find nothing are also reported to
 * CrashReporter.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralsaren.pantheonra.Settings;
import app.mode.Permission;
import app.mode.SessionManager;
import app.money.Money;
import app.model.Entity;
import app.edit.SaveResult;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper {
    /**
     * Shared by readBigDecimalInActivity, readBigDecimal, parseBigDecimal and
     * setNumberTextWithDigits. Settings changed by one of them stay in effect for all later calls.
     */
    private static DecimalFormat decimalFormat=new DecimalFormat();
    private static final AtomicInteger idCounter;

    static {
        // Tocka je decimalni separator, a zarez separator grupa znamenki
        DecimalFormatSymbols symbols=new DecimalFormatSymbols();
        // Fixing both symbols means '.' is always read and written as the decimal point and ',' as
        // the grouping mark, whatever separators the device locale would otherwise supply.
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);
        idCounter=new AtomicInteger(1);
    }

    //////////////////////////
    // remove from parent
    /////////////////////////

    public static void removeFromParent(View child) {
        // Does nothing when the view has no parent, so it can be called on a view that was never
        // attached.
        ViewGroup parentGroup=getParentGroup(child);
        if(parentGroup!=null) {
            parentGroup.removeView(child);
        }
    }

    // privatne metode

    private static boolean isEmpty(String s) {
        // Only null and "" count as empty; whitespace such as "  " passes through, and later
        // numeric parsing of it fails.
        return (s==null) || ("".equals(s));
    }

    ////////////////////////////////
    // TOAST metode
    ////////////////////////////////

    public static void showDefaultToast() {
        // Each toast helper uses the application context rather than an activity, and shows
        // nothing when that context is null.
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;

            Toast toast=Toast.makeText(context,R.string.toast_default_message,duration);
            toast.show();
        }
    }

    public static void showFormattedToast(int messageResId,Object... formatArgs) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;
            // getString formats the resource like String.format, so a resource "%1$d saved" with
            // argument 3 gives "3 saved".
            String rawMessage=context.getString(messageResId,formatArgs);

            Toast toast=Toast.makeText(context,rawMessage,duration);
            toast.show();
        }
    }

    public static void showFormattedLongToast(int messageResId,Object... formatArgs) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_LONG;
            // Same as showFormattedToast except for the long duration.
            String rawMessage=context.getString(messageResId,formatArgs);

            Toast toast=Toast.makeText(context,rawMessage,duration);
            toast.show();
        }
    }

    public static void showLongToast(int messageResId) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_LONG;

            Toast toast=Toast.makeText(context,messageResId,duration);
            toast.show();
        }
    }

    public static void showShortToast(int messageResId) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;

            Toast toast=Toast.makeText(context,messageResId,duration);
            toast.show();
        }
    }

    public static void showShortMessage(CharSequence message) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;

            Toast toast=Toast.makeText(context,message,duration);
            toast.show();
        }
    }

    public static void showShortMessageCopy(CharSequence message) {
        Context context=PantheonRAApplication.getContext();
        // The final local holds the same reference as message; the characters are not duplicated.
        final CharSequence messageCopy=message;

        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;

            Toast toast=Toast.makeText(context,messageCopy,duration);
            toast.show();
        }
    }

    public static void showLongMessage(CharSequence message) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_LONG;

            Toast toast=Toast.makeText(context,message,duration);
            toast.show();
        }
    }

    public static void showLongMessageCopy(CharSequence message) {
        Context context=PantheonRAApplication.getContext();
        final CharSequence messageCopy=message;
        if(context!=null) {
            int duration=Toast.LENGTH_LONG;

            Toast toast=Toast.makeText(context,messageCopy,duration);
            toast.show();
        }
    }

    /**
     * Behaves the same as showLongToast.
     */
    public static void showLongToastById(int messageResId) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_LONG;

            Toast toast=Toast.makeText(context,messageResId,duration);
            toast.show();
        }
    }

    /**
     * Behaves the same as showShortToast.
     */
    public static void showShortToastById(int messageResId) {
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;

            Toast toast=Toast.makeText(context,messageResId,duration);
            toast.show();
        }
    }


    ////////////////////////////////
    // MASKIRANJE PODATAKA
    ////////////////////////////////

    public static void maskText(View v,int textResId) {
        // A null root is ignored, and so is an id with no matching view.
        if(v==null) {
            return;
        }

        TextView t=(TextView)v.findViewById(textResId);
        if(t!=null) {
            // unmaskText undoes this by setting a null transformation, which shows the raw text
            // again.
            t.setTransformationMethod(new PasswordMask());
        }
    }

    public static void unmaskText(View v,int textResId) {
        if(v==null) {
            return;
        }

        TextView t=(TextView)v.findViewById(textResId);
        if(t!=null) {
            t.setTransformationMethod(null);
        }
    }

    ////////////////////////////////
    // SPINNERI
    ////////////////////////////////

    public static <E extends Entity> Long readSpinnerLong(View view,int spinnerResId,Class<E> klasa) {
        // The class test uses getClass().equals, so a selected object of a subclass of klasa gives
        // null; getSelectedInstance accepts subclasses.
        if(view==null) {
            return null;
        }

        Spinner lstOption=(Spinner)view.findViewById(spinnerResId);
        if(lstOption==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        // Vrati id
        if((lstOption.getSelectedItem()!=null)&&(lstOption.getSelectedItem().getClass().equals(klasa))) {
            E item=klasa.cast(lstOption.getSelectedItem());
            // Returns the entity's rowId field, which can itself be null.
            return item.rowId;
        } else {
            return null;
        }
    }

    public static <T> void fillSpinnerFromList(View view,int spinnerResId,Context context,List<T> items,T selectedItem) {
        if(view==null) {
            return;
        }
        if(context==null) {
            return;
        }

        Spinner spinner=(Spinner)view.findViewById(spinnerResId);
        if(spinner==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // The spinner must have its adapter set before setSelection below; positions mean nothing
        // without it.
        ArrayAdapter<T> adapter=new ArrayAdapter<T>(context,android.R.layout.simple_spinner_item,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            // getPosition matches by equals; an item absent from the list gives -1, which is
            // passed to setSelection unchanged. The false argument selects without animation.
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static void setDoubleText(Activity activity,int textResId,Double d) {
        if(activity==null) {
            return;
        }

        // The looked-up view is not null-checked, so the id must exist in the activity's layout.
        TextView textView=(TextView)activity.findViewById(textResId);
        // A null Double clears the field; otherwise Double.toString is shown, e.g. 2.5 gives "2.5"
        // and 1.0E7 gives "1.0E7".
        textView.setText((d==null)? null:d.toString());
    }

    public static void setLongText(View view,int textResId,Long l) {
        if(view==null) {
            return;
        }

        TextView textView=(TextView)view.findViewById(textResId);
        // A null Long clears the field; e.g. 42 shows "42".
        textView.setText((l==null)? null:l.toString());
    }

    public static void setTextIfNotNull(View view,int textResId,String text) {
        if(view==null) {
            return;
        }
        // A null text leaves the current text as it is, whereas setTextById with null clears it.
        if(text==null) {
            return;
        }

        TextView t=(TextView)view.findViewById(textResId);
        t.setText(text);
    }

    ////////////////////////////////
    // PUNJENJE SPINNERA
    ////////////////////////////////

    public static <E extends Enum<E>> void fillEnumSpinnerRes(Activity activity,int spinnerResId,Class<E> enumClass,E selectedItem) {
        if(activity==null) {
            return;
        }

        Spinner spinner=(Spinner)activity.findViewById(spinnerResId);
        if(spinner==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // The closed spinner uses the app's own spinner_layout while dropdown rows use the
        // platform layout. Each enum constant is shown by its toString.
        ArrayAdapter<E> adapter=new ArrayAdapter<E>(activity,R.layout.spinner_layout,enumClass.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static <E extends Enum<E>> void fillEnumSpinnerActivity(Activity activity,int spinnerResId,Class<E> enumClass,E selectedItem) {
        if(activity==null) {
            return;
        }

        Spinner spinner=(Spinner)activity.findViewById(spinnerResId);
        if(spinner==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // Same as fillEnumSpinnerRes except that the closed spinner uses the platform item layout.
        ArrayAdapter<E> adapter=new ArrayAdapter<E>(activity,android.R.layout.simple_spinner_item,enumClass.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static <E extends Enum<E>> void fillEnumSpinnerInView(View view,int spinnerResId,Context context,Class<E> enumClass,E selectedItem) {
        if(view==null) {
            return;
        }
        if(context==null) {
            return;
        }

        Spinner spinner=(Spinner)view.findViewById(spinnerResId);
        if(spinner==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // The adapter is given all constants in declaration order, from getEnumConstants.
        ArrayAdapter<E> adapter=new ArrayAdapter<E>(context,android.R.layout.simple_spinner_item,enumClass.getEnumConstants());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static <E> void fillSpinnerFromSet(View view,int spinnerResId,Context context,HashSet<E> items,E selectedItem) {
        if(view==null) {
            return;
        }
        if(context==null) {
            return;
        }

        Spinner spinner=(Spinner)view.findViewById(spinnerResId);
        if(spinner==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // HashSet has no defined iteration order, so the spinner's order may differ from insertion
        // order. The new ArrayList gives the adapter its own list, so later changes to the set
        // don't reach the spinner.
        ArrayAdapter<E> adapter=new ArrayAdapter<E>(context,android.R.layout.simple_spinner_item,new ArrayList<E>(items));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static <T> void fillSpinnerFromArray(View view,int spinnerResId,Context context,T[] items,T selectedItem) {
        if(view==null) {
            return;
        }
        if(context==null) {
            return;
        }

        Spinner spinner=(Spinner)view.findViewById(spinnerResId);
        if(spinner==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return;
        }

        // Lookup by id happens here; fillSpinnerArray does the adapter and selection work.
        fillSpinnerArray(spinner,context,items,selectedItem);
    }

    public static <T> void fillSpinner(Spinner spinner,Context context,ArrayList<T> items,T selectedItem) {
        if(spinner==null) {
            return;
        }
        if(context==null) {
            return;
        }

        // Same adapter and selection steps as fillSpinnerFromList, applied to a spinner the caller
        // already holds.
        ArrayAdapter<T> adapter=new ArrayAdapter<T>(context,android.R.layout.simple_spinner_item,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static <T> void fillSpinnerArray(Spinner spinner,Context context,T[] items,T selectedItem) {
        if(spinner==null) {
            return;
        }
        if(context==null) {
            return;
        }

        ArrayAdapter<T> adapter=new ArrayAdapter<T>(context,android.R.layout.simple_spinner_item,items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selectedIndex;
        if(selectedItem!=null) {
            selectedIndex=adapter.getPosition(selectedItem);
            spinner.setSelection(selectedIndex,false);
        }
    }

    public static <T> T getSelectedItem(View view,int spinnerResId,Class<T> klasa) {
        if(view==null) {
            return null;
        }

        Spinner lstOption=(Spinner)view.findViewById(spinnerResId);
        if(lstOption==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        // Exact class match, as in readSpinnerLong, but the selected object itself is returned.
        if((lstOption.getSelectedItem()!=null)&&(lstOption.getSelectedItem().getClass().equals(klasa))) {
            T item=klasa.cast(lstOption.getSelectedItem());
            return item;
        } else {
            return null;
        }
    }

    public static <E extends Enum<E>> E getSelectedEnumInActivity(Activity activity,int spinnerResId,Class<E> enumClass) {
        if(activity==null) {
            return null;
        }
        Spinner lstTipFile=(Spinner)activity.findViewById(spinnerResId);
        if(lstTipFile==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }
        // getClass must equal enumClass, so a constant declared with its own body has an anonymous
        // subclass and yields null here.
        if((lstTipFile.getSelectedItem()!=null)&&(lstTipFile.getSelectedItem().getClass().equals(enumClass))) {
            E item=enumClass.cast(lstTipFile.getSelectedItem());
            return item;
        } else {
            return null;
        }
    }

    public static <E extends Enum<E>> E getSelectedEnum(View view,int spinnerResId,Class<E> enumClass) {
        if(view==null) {
            return null;
        }
        Spinner lstTipFile=(Spinner)view.findViewById(spinnerResId);
        if(lstTipFile==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }
        // Same as getSelectedEnumInActivity, but the spinner is searched under a view.
        if((lstTipFile.getSelectedItem()!=null)&&(lstTipFile.getSelectedItem().getClass().equals(enumClass))) {
            E item=enumClass.cast(lstTipFile.getSelectedItem());
            return item;
        } else {
            return null;
        }
    }

    public static <E> E getSelectedInstance(View view,int spinnerResId,Class<E> klasa) {
        if(view==null) {
            return null;
        }

        Spinner lstOption=(Spinner)view.findViewById(spinnerResId);
        if(lstOption==null) {
            CrashReporter.reportMessage("Netko ja zatražio krivi resurs");
            return null;
        }

        // isInstance accepts subclasses and implementing classes, so this is the lenient form of
        // getSelectedItem.
        if((lstOption.getSelectedItem()!=null)&&(klasa.isInstance(lstOption.getSelectedItem()))) {
            E item=klasa.cast(lstOption.getSelectedItem());
            return item;
        } else {
            return null;
        }
    }

    ////////////////////////////////
    // FORM DATA
    ////////////////////////////////

    public static String readTextInActivity(Activity activity,int idResourceTextView) {
        if(activity==null) {
            return null;
        }

        // The view is not null-checked, so the id must exist. Empty text is turned into null, so
        // callers only need a null test.
        TextView txtView=(TextView)activity.findViewById(idResourceTextView);
        String msg=txtView.getText().toString();
        msg=isEmpty(msg)? null:msg;
        return msg;
    }

    public static String readText(View view,int idResourceTextView) {
        if(view==null) {
            return null;
        }

        TextView txtView=(TextView)view.findViewById(idResourceTextView);
        String msg=txtView.getText().toString();
        msg=isEmpty(msg)? null:msg;
        return msg;
    }

    public static String readRawText(Activity activity,int idResourceTextView) {
        if(activity==null) {
            return "";
        }

        // Never maps empty text to null, and a null activity gives "" rather than null.
        TextView txtView=(TextView)activity.findViewById(idResourceTextView);
        String msg=txtView.getText().toString();
        return msg;
    }

    public static void setTextInActivity(Activity activity,int idResourceTextView,String text) {
        if(activity==null) {
            return;
        }
        View v=activity.findViewById(idResourceTextView);
        // An unknown id is ignored here, unlike setTextById, which requires the view to exist.
        if(v==null) {
            return;
        }
        TextView txtView=(TextView)v;
        txtView.setText(text);
    }

    public static void setTextById(View view,int idResourceTextView,String text) {
        if(view==null) {
            return;
        }
        // The view is not null-checked; a null text clears the field.
        TextView txtView=(TextView)view.findViewById(idResourceTextView);
        txtView.setText(text);
    }

    public static void setVisibilityFlag(Activity activity,int resId,boolean flag) {
        // activity must be non-null. The found view is passed as the root with its own id, and
        // findViewById matches the view itself, so setVisibilityById changes that same view.
        View v=activity.findViewById(resId);
        if(v!=null) {
            // false maps to GONE, so the view also gives up its layout space.
            int visibility=!flag? View.GONE:View.VISIBLE;
            setVisibilityById(v,resId,visibility);
        }
    }

    public static void setVisible(View view,boolean visible) {
        // Hides with GONE, not INVISIBLE; view must be non-null.
        if(visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    ////////////////////////////////
    // LONG & DOUBLE
    ////////////////////////////////

    public static Double readDouble(View view,int idResourceTextView) {
        if(view==null) {
            return null;
        }
        // readText already maps empty text to null. Double.valueOf accepts forms such as "1e3" and
        // "NaN", but "1,000" throws and yields null.
        String msg=readText(view,idResourceTextView);
        if(isEmpty(msg)) {
            return null;
        } else {
            try {
                return Double.valueOf(msg);
            } catch(NumberFormatException nfe) {
                return null;
            }
        }
    }

    public static Long readLong(View view,int idResourceTextView) {
        if(view==null) {
            return null;
        }
        // Reads the TextView directly, so the id must exist. Text like "12.0" or " 12" makes
        // parseLong throw, and null is returned.
        TextView txtView=(TextView)view.findViewById(idResourceTextView);
        String msg=txtView.getText().toString();
        if(isEmpty(msg)) {
            return null;
        } else {
            try {
                return Long.parseLong(msg);
            } catch(NumberFormatException nfe) {
                return null;
            }
        }
    }

    ////////////////////////////////
    // BIG DECIMAL
    ////////////////////////////////

    public static Money readBigDecimalInActivity(Activity activity,int idResourceTextView) {
        if(activity==null) {
            return null;
        }
        // Two-stage parse. The text goes first to the Money constructor; if that throws
        // NumberFormatException, decimalFormat parses it with ',' grouping and '.' decimal, e.g.
        // "1,234.50" gives 1234.50.
        String msg=readTextInActivity(activity,idResourceTextView);
        if(isEmpty(msg)) {
            return null;
        } else {
            try {
                return new Money(msg);
            } catch(NumberFormatException nfe) {
                // With BigDecimal parsing on, parse returns a BigDecimal, so the cast below holds;
                // otherwise it would return Long or Double. The flag stays on for later calls.
                decimalFormat.setParseBigDecimal(true);
                try {
                    // DecimalFormat.parse(String) stops at the first unusable character and throws
                    // only when nothing parses, so "12abc" gives 12.
                    return new Money(((BigDecimal)decimalFormat.parse(msg)));
                } catch(ParseException e) {
                    // Unparseable text yields null, the same as empty text.
                    return null;
                }
            }
        }
    }

    public static Money readBigDecimal(View view,int idResourceTextView) {
        if(view==null) {
            return null;
        }
        String msg=readText(view,idResourceTextView);
        if(isEmpty(msg)) {
            return null;
        } else {
            try {
                return new Money(msg);
            } catch(NumberFormatException nfe) {
                decimalFormat.setParseBigDecimal(true);
                try {
                    // The log line parses the text a separate time. If that parse fails, control
                    // goes straight to the catch and the return is skipped.
                    Log.debug("Formating BDecimal","Defuault parse value: "+new Money(((BigDecimal)decimalFormat.parse(msg))));
                    return new Money(((BigDecimal)decimalFormat.parse(msg)));
                } catch(ParseException e) {
                    Log.debug("Formating BDecimal","Error parse value: "+msg+" before was null");
                    return null;
                }
            }
        }
    }

    /**
     * Same steps as readBigDecimal, but a ParseException reaches the caller, so bad text can be
     * told apart from empty text (null).
     */
    public static Money parseBigDecimal(View view,int idResourceTextView) throws ParseException {
        if(view==null) {
            return null;
        }
        String msg=readText(view,idResourceTextView);
        if(isEmpty(msg)) {
            return null;
        } else {
            try {
                return new Money(msg);
            } catch(NumberFormatException nfe) {
                decimalFormat.setParseBigDecimal(true);
                return new Money(((BigDecimal)decimalFormat.parse(msg)));
            }
        }
    }

    public static void setNumberText(View view,int idResourceTextView,Money n) {
        // Zero minimum digits: 5 shows "5" and 5.25 shows "5.25".
        setNumberTextWithDigits(view,idResourceTextView,n,0);
    }

    public static void setNumberTextWithDigits(View view,int idResourceTextView,Money n,int minimumFractionDigits) {
        if(view==null) {
            return;
        }
        // Both limits are written on each call, so the previous call's minimum does not carry
        // over. E.g. minimum 2 shows 3 as "3.00", and the cap of 4 shows 1.23456 as "1.2346".
        decimalFormat.setMinimumFractionDigits(minimumFractionDigits);
        decimalFormat.setMaximumFractionDigits(4);
        TextView txtView=(TextView)view.findViewById(idResourceTextView);
        // A null amount shows as empty text.
        txtView.setText(n!=null? decimalFormat.format(n):"");
    }

    public static void setAmountText(View view,int idResourceTextView,Money n,int minimumFractionDigits) {
        if(view==null) {
            return;
        }
        TextView txtView=(TextView)view.findViewById(idResourceTextView);
        // Formatting is left to Format.localCurrency; a null amount shows as empty text.
        txtView.setText(n!=null? Format.localCurrency(n):"");
    }

    public static void setDetailedAmountText(View view,int idResourceTextView,Money n,int minimumFractionDigits) {
        if(view==null) {
            return;
        }
        TextView txtView=(TextView)view.findViewById(idResourceTextView);
        // Like setAmountText, but formatted by Format.localCurrencyWithSymbol.
        txtView.setText(n!=null? Format.localCurrencyWithSymbol(n):"");
    }

    ////////////////////////////////
    // ENABLE - DISABLE
    ////////////////////////////////

    public static void setEnabledById(View view,int idResourceView,boolean enabled) {
        if(view==null) {
            return;
        }
        // The child is not null-checked, so the id must exist under view.
        View v=view.findViewById(idResourceView);
        v.setEnabled(enabled);
    }

    private static void setEnabledRecursive(View view,boolean enabled,int deep) {
        if(view==null) {
            return;
        }

        view.setEnabled(enabled);
        // The root is at depth 0, and descent stops when deep+1 reaches 10. Views at depths 0
        // through 9 are changed; deeper ones keep their state.
        if((view instanceof ViewGroup)&&(deep+1<10)) {
            ViewGroup group=(ViewGroup)view;
            int childCount=group.getChildCount();
            for(int i=0;i<childCount;i++) {
                View child=group.getChildAt(i);
                setEnabledRecursive(child,enabled,deep+1);
            }
        }
    }

    public static void setEnabledTree(View view,boolean enabled) {
        // Starts the walk at depth 0.
        setEnabledRecursive(view,enabled,0);
    }

    ////////////////////////////////
    // CHECKBOX
    ////////////////////////////////

    public static boolean isCheckedInActivity(Activity activity,int checkboxId) {
        if(activity==null) {
            return false;
        }

        // CompoundButton covers CheckBox, Switch, RadioButton and ToggleButton. A null activity
        // returns false, the same as an unchecked box.
        CompoundButton checkbox=(CompoundButton)activity.findViewById(checkboxId);
        return checkbox.isChecked();
    }

    public static boolean isCheckedInView(View view,int checkboxId) {
        if(view==null) {
            return false;
        }

        // The id must exist under view; a null view gives false.
        CompoundButton checkbox=(CompoundButton)view.findViewById(checkboxId);
        return checkbox.isChecked();
    }

    public static void setCheckedInActivity(Activity activity,int checkboxId,boolean checked) {
        if(activity==null) {
            return;
        }

        CompoundButton checkbox=(CompoundButton)activity.findViewById(checkboxId);
        // The id must exist in the activity; a null activity is ignored.
        checkbox.setChecked(checked);
    }

    public static void setCheckedInView(View view,int checkboxId,boolean checked) {
        if(view==null) {
            return;
        }

        CompoundButton checkbox=(CompoundButton)view.findViewById(checkboxId);
        // The id must exist under view.
        checkbox.setChecked(checked);
    }

    ////////////////////////////////
    // VISIBILITY
    ////////////////////////////////

    public static void setVisibilityInActivity(Activity activity,int idResourceTextView,int visibility) {
        if(activity==null) {
            return;
        }

        View v=activity.findViewById(idResourceTextView);
        // A missing view is ignored, so an id absent from the activity is not an error.
        if(v!=null) {
            v.setVisibility(visibility);
        }
    }

    public static void setVisibilityById(View view,int idResourceTextView,int visibility) {
        if(view==null) {
            return;
        }

        View v=view.findViewById(idResourceTextView);
        if(v!=null) {
            v.setVisibility(visibility);
        }
    }

    public static void setVisibilityBool(View view,int idResourceTextView,boolean isVisible) {
        // false maps to GONE, freeing the view's space.
        setVisibilityById(view,idResourceTextView,isVisible? View.VISIBLE:View.GONE);
    }

    public static void setVisibilityOrInvisible(View view,int idResourceTextView,boolean isVisible,boolean useInvisible) {
        // useInvisible picks INVISIBLE, which keeps the space. E.g. (false, true) gives INVISIBLE
        // and (false, false) gives GONE.
        if(!useInvisible) {
            setVisibilityBool(view,idResourceTextView,isVisible);
        } else {
            setVisibilityById(view,idResourceTextView,isVisible? View.VISIBLE:View.INVISIBLE);
        }
    }

    ////////////////////////////////
    // MENU METODE
    ////////////////////////////////

    public static void addEditMenu(Menu menu) {
        // Fixed item id 1 and order 5; code that handles menu selection must match these ids.
        menu.add(0,1,5,R.string.menuEdit).setIcon(R.drawable.ic_menu_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    public static void addSaveMenu(Menu menu) {
        // Save gets id 2 and order 5, Reset id 3 and order 4, so Reset is ordered before Save
        // although it is added after it.
        menu.add(0,2,5,R.string.menuSave).setIcon(android.R.drawable.ic_menu_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0,3,4,R.string.menuReset).setIcon(android.R.drawable.ic_menu_revert).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    ////////////////////////////////
    // NETWORK
    ////////////////////////////////

    public static boolean requireNetwork() {
        // On no network, a toast is shown and false is returned, so callers can just return early.
        if(!app.api.ApiClient.isNetworkAvailable()) {
            showShortResToast(R.string.messageRequireNetwork);
            return false;
        }
        return true;
    }

    ////////////////////////////////
    // LIST VIEW
    ////////////////////////////////

    public static void setItemCheckedSafely(final ListView listView,final int position,final boolean checked) {
        if(listView==null) {
            return;
        }
        try {
            // The bounds check runs inside the posted Runnable, so it uses the item count when the
            // Runnable runs. A position that has fallen out of range by then is skipped.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if((position>=0)&&(position<listView.getCount())) {
                            listView.setItemChecked(position,checked);
                        }
                    } catch(IllegalStateException e) {
                        // An IllegalStateException from setItemChecked is re-thrown wrapped, on
                        // the UI thread where the Runnable runs.
                        throw new IllegalStateException(e);
                    }
                }
            });
        } catch(IllegalStateException e) {
            throw new IllegalStateException("ListView setItemChecked error",e);
        }
    }

    ////////////////////////////////
    // STATIC METODE
    ////////////////////////////////

    public static String getStatusLabel(SaveResult res) {
        // res must be non-null, and so must the application context, which the toast helpers check
        // but this does not.
        return res.saved? PantheonRAApplication.getContext().getString(R.string.labelOperationOk):PantheonRAApplication.getContext().getString(R.string.labelOperationError);
    }

    ////////////////////////////////
    // RESULTS
    ////////////////////////////////

    public static boolean checkResult(Permission result) {
        // Three outcomes: a permitted result gives true; a denied one shows the permission's own
        // description; a null result shows the generic command-exception message.
        if(result!=null) {
            if(SessionManager.hasPermission(result)) {
                return true;
            } else {
                showShortResToast(result.getDescriptionResId());
                return false;
            }
        } else {
            showShortResToast(R.string.messageCommandException);
            return false;
        }
    }

    public static boolean checkResultOrFinish(Permission result,Activity activity) {
        if(result!=null) {
            if(SessionManager.hasPermission(result)) {
                return true;
            } else {
                showShortResToast(result.getDescriptionResId());
                // On either failure the activity must be non-null; the toast uses the application
                // context, not the activity being finished.
                activity.finish();
                return false;
            }
        } else {
            showShortResToast(R.string.messageCommandException);
            activity.finish();
            return false;
        }
    }

    public static void showShortResToast(int messageResId) {
        // Same behaviour as showShortToast.
        Context context=PantheonRAApplication.getContext();
        if(context!=null) {
            int duration=Toast.LENGTH_SHORT;

            Toast toast=Toast.makeText(context,messageResId,duration);
            toast.show();
        }
    }

    ////////////////////////////////
    // DIP - Density Independent Pixel
    ////////////////////////////////

    public static float dpToPx(float dp,Context context) {
        Resources r=context.getResources();
        // applyDimension multiplies by the display density, e.g. 16 dp at density 2.0 gives 32 px.
        float px=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,r.getDisplayMetrics());
        return px;
    }

    ////////////////////////////////
    // SEEK BAR
    ////////////////////////////////

    public static void setSeekBarProgress(View view,int idResourceSeekbar,Integer value) {
        if(view==null) {
            return;
        }
        SeekBar b=(SeekBar)view.findViewById(idResourceSeekbar);
        // A null value resets to 0; SeekBar limits the value to its range.
        b.setProgress(value==null? 0:value);
    }

    public static Integer readProgress(View view,int idResourceSeekbar) {
        if(view==null) {
            return null;
        }
        SeekBar b=(SeekBar)view.findViewById(idResourceSeekbar);
        // The id must exist. The result is null only for a null root, never because of the
        // progress value.
        return b.getProgress();
    }

    ////////////////////////////////
    // Ostale metode
    ////////////////////////////////

    public static ViewGroup getParentGroup(View view) {
        // A detached view gives null; if the parent is not a ViewGroup, the cast throws.
        ViewGroup vg=(ViewGroup)view.getParent();
        return vg;
    }

    public static void replaceView(View oldView,View newView) {
        ViewGroup vg=getParentGroup(oldView);
        if(vg==null) {
            return;
        } else {
            // The index is read before removal so newView takes oldView's slot. newView is
            // detached first because addView refuses a child that already has a parent.
            int index=vg.indexOfChild(oldView);
            removeFromParent(oldView);
            removeFromParent(newView);
            vg.addView(newView,index);
        }
    }
}
