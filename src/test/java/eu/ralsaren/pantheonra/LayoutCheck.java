package eu.ralsaren.pantheonra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the screen walk: finds the controls of a shown window that a phone user can't use (0 px, off
 * the window and not scrollable to, a field too narrow to use, a text in the colour of its background, a button with no word or picture), taps a control by a real touch at its
 * centre (failing when another view takes the touch), prints each view's size and place, writes a picture.
 */
public final class LayoutCheck {
    private LayoutCheck() {}

    /** The controls of this window (its root view) that are 0 px, lie off the window, or show nothing. */
    public static List<String> faults(View root) {
        List<String> faults = new ArrayList<>();
        faults(root, root, draw(root), faults);
        return faults;
    }

    private static void faults(View root, View view, Bitmap picture, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (isControl(view)) {
            Rect place = place(view);
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.add(name(view) + " is " + view.getWidth() + "x" + view.getHeight() + " px");
            } else if (!scrollable(view) && !new Rect(0, 0, root.getWidth(), root.getHeight()).contains(place)) {
                faults.add(name(view) + " at " + place.toShortString() + " is off the window " + root.getWidth() + "x" + root.getHeight());
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getWidth() > 0 && view.getHeight() > 0
                    && contrast(((TextView) view).getCurrentTextColor(), backgroundColour(picture, place)) < 1.5) {
                faults.add(name(view) + " is written in the colour of its background");
            }
            if ((view instanceof EditText || view instanceof Spinner) && view.getWidth() > 0
                    && view.getWidth() < 48 * view.getResources().getDisplayMetrics().density) {
                faults.add(name(view) + " is " + view.getWidth() + " px wide, too narrow to use");
            }
            if ((view instanceof Button && !(view instanceof CompoundButton) && ((Button) view).getText().length() == 0
                    && ((Button) view).getCompoundDrawables()[1] == null && view.getBackground() == null)
                    || (view instanceof ImageButton && ((ImageView) view).getDrawable() == null)) {
                faults.add(name(view) + " has no word or picture");
            }
        }
        if (view instanceof AbsListView || view instanceof RecyclerView) return; // rows scroll
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) faults(root, group.getChildAt(i), picture, faults);
        }
    }

    /** Controls a user reads or touches: buttons, fields, switches, spinners, lists, and texts that show a text. */
    private static boolean isControl(View view) {
        return view instanceof Button || view instanceof EditText || view instanceof Spinner || view instanceof ImageButton
                || view instanceof AbsListView || view instanceof RecyclerView
                || (view instanceof TextView && ((TextView) view).getText().length() > 0);
    }

    /** The colour most of the view's pixels have in the window's picture: the colour its text is written on. */
    private static int backgroundColour(Bitmap picture, Rect place) {
        Map<Integer, Integer> counts = new HashMap<>();
        Rect inside = new Rect(place);
        if (!inside.intersect(0, 0, picture.getWidth(), picture.getHeight())) return Color.WHITE;
        for (int y = inside.top; y < inside.bottom; y++) {
            for (int x = inside.left; x < inside.right; x++) counts.merge(picture.getPixel(x, y), 1, Integer::sum);
        }
        return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /** WCAG contrast ratio of two colours: 1 (the same) to 21 (black on white). */
    private static double contrast(int a, int b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(int colour) {
        double[] c = {Color.red(colour) / 255.0, Color.green(colour) / 255.0, Color.blue(colour) / 255.0};
        for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    private static boolean scrollable(View view) {
        for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof HorizontalScrollView || p instanceof NestedScrollView
                    || p instanceof AbsListView || p instanceof RecyclerView) return true;
        }
        return false;
    }

    /** The view's rectangle in its window. */
    public static Rect place(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Scrolls the view into sight as a swipe would, then touches its centre (down and up through the window's
     * root); fails when the touch goes to another view.
     */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        Screens.idle();
        View root = view.getRootView();
        Rect place = place(view);
        if (view.getWidth() == 0 || view.getHeight() == 0 || !new Rect(0, 0, root.getWidth(), root.getHeight()).contains(place.centerX(), place.centerY())) {
            throw new AssertionError(name(view) + " at " + place.toShortString() + " can't be touched in " + root.getWidth() + "x" + root.getHeight());
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, place.centerX(), place.centerY(), 0);
        root.dispatchTouchEvent(down);
        View target = touchTarget(root);
        if (target == null || !(target == view || isAncestor(target, view) || isAncestor(view, target))) {
            throw new AssertionError("a touch on " + name(view) + " at " + place.toShortString() + " reaches "
                    + (target == null ? "nothing" : name(target) + " at " + place(target).toShortString()));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, place.centerX(), place.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a list's click waits for its pressed state

    }

    /** The view that took the last touch down: the end of the touch-target chain from the root. */
    private static View touchTarget(View view) {
        while (view instanceof ViewGroup) {
            Object target = ReflectionHelpers.getField(view, "mFirstTouchTarget");
            if (target == null) return view;
            view = ReflectionHelpers.getField(target, "child");
        }
        return view;
    }

    /** Is a an ancestor of b? */
    private static boolean isAncestor(View a, View b) {
        for (ViewParent p = b.getParent(); p instanceof View; p = p.getParent()) {
            if (p == a) return true;
        }
        return false;
    }

    public static String name(View view) {
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = String.valueOf(view.getId()); // an id the code sets
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : "#" + id) + text;
    }

    /** Each shown view of the window with its place and size, indented by depth. */
    public static String dump(View root) {
        StringBuilder out = new StringBuilder();
        dump(root, 0, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        Rect place = place(view);
        out.append("  ".repeat(depth)).append(name(view)).append(' ').append(place.left).append(',').append(place.top)
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1, out);
        }
    }

    private static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes a picture of the window to target/screens/NAME.png. */
    public static void picture(View root, String name) {
        Bitmap bitmap = draw(root);
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
