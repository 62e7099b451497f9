/*
 * Lays screens out edge to edge and tracks the status and navigation bar heights used for padding.
 * edgesIgnoringSafeAreaWindow turns off system-window fitting, makes both bars transparent and
 * seeds the heights from the platform's dimension resources. edgesIgnoringSafeAreaActivity sets
 * the contrast of the bar icons. initScreenLayouts does both, pads a view, and keeps it padded as
 * window insets arrive. The heights are static and only grow, so every screen reads the largest
 * values seen so far.
 */
package com.solrelia.laundrycat.utility;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Edge-to-edge helpers: the content draws behind the status and navigation bars, and the largest
 * bar heights seen are kept for the screens to pad their headers and footers.
 */
public class ScreenLayoutHelper
{
    private static final String LOG_TAG = ScreenLayoutHelper.class.getSimpleName();

    private static int maxStatusBarHeight = 0;
    private static int maxNavBarHeight = 0;

    public static void edgesIgnoringSafeAreaWindow(Activity activity)
    {
        Window window = activity.getWindow();
        // With fitting turned off, the window no longer insets the content, so each screen must
        // pad itself using the stored heights.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        Resources resources = activity.getResources();
        // Math.max keeps the larger value; for example, a stored 63 and a resource of 0 leave 63.
        maxStatusBarHeight = Math.max(maxStatusBarHeight, systemDimension(resources, "status_bar_height"));
        maxNavBarHeight = Math.max(maxNavBarHeight, systemDimension(resources, "navigation_bar_height"));
    }

    /**
     * lightStatusContent / lightNavContent: light bar icons over dark content (true), or dark icons
     * over light content (false).
     */
    public static void edgesIgnoringSafeAreaActivity(Activity activity, boolean lightStatusContent, boolean lightNavContent)
    {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // A null controller leaves the bar icons unchanged.
        if (controller == null)
            return;
        // The flag is inverted because a light-appearance bar draws dark icons: lightStatusContent
        // true asks for light icons, so false is passed.
        controller.setAppearanceLightStatusBars(!lightStatusContent);
        controller.setAppearanceLightNavigationBars(!lightNavContent);
    }

    public static int getMaxStatusBarHeight()
    {
        return maxStatusBarHeight;
    }

    public static int getMaxNavBarHeight()
    {
        return maxNavBarHeight;
    }

    /**
     * Screens without their own header: the view is padded clear of both bars, and re-padded when
     * the window reports larger bars.
     */
    public static void initScreenLayouts(Activity activity, View view)
    {
        edgesIgnoringSafeAreaWindow(activity);
        edgesIgnoringSafeAreaActivity(activity, false, false);

        // Padded at once with the heights known so far, before the first insets arrive.
        view.setPadding(view.getPaddingLeft(), maxStatusBarHeight, view.getPaddingRight(), maxNavBarHeight);
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Only larger insets raise the stored heights, so a bar that later reports an
                // inset of 0 does not shrink the padding.
                maxStatusBarHeight = Math.max(maxStatusBarHeight, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top);
                maxNavBarHeight = Math.max(maxNavBarHeight, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                v.setPadding(v.getPaddingLeft(), maxStatusBarHeight, v.getPaddingRight(), maxNavBarHeight);
                // Insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    private static int systemDimension(Resources resources, String name)
    {
        // getIdentifier returns 0 when the platform has no such resource, and that case adds 0 to
        // the heights.
        int id = resources.getIdentifier(name, "dimen", "android");
        if (id == 0) {
            Log.d(LOG_TAG, "No system dimension " + name);
            return 0;
        }
        return resources.getDimensionPixelSize(id);
    }
}
