package android.taxi.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Screen setup shared by the activities.
 */
public class LayoutUtils {
    private LayoutUtils() {
    }

    /**
     * Makes every Button of a menu layout report its clicks to the listener (the menu screen, whose
     * onClick dispatches on the button id). With recursive set, buttons inside nested groups (the
     * rows of the menu table) are found too; otherwise only direct children are.
     */
    public static void setupMenu(LinearLayout table, View.OnClickListener listener, boolean recursive) {
        if (table == null) return;
        setListener(table, listener, recursive);
    }

    private static void setListener(ViewGroup group, View.OnClickListener listener, boolean recursive) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                child.setOnClickListener(listener);
            } else if (recursive && child instanceof ViewGroup) {
                setListener((ViewGroup) child, listener, true);
            }
        }
    }

    /**
     * Setup of the taxometer screen: it must stay visible for the whole trip, so the screen is
     * kept on while it is shown.
     */
    public static void keepScreenOn(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
