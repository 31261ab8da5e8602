/*
 * Three independent static helpers: a drawable lookup by name, an installed-package check and a
 * shake animation; none of them keeps state.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class Tool {

    /**
     * The Drawable of this library's drawable resource of that name, or null when there is none.
     */
    public static Drawable loadApkResources(Context context, String name) {
        // getIdentifier gives 0 when the context's package has no drawable of that name, and this
        // turns 0 into null.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id, context.getTheme());
    }

    public static boolean isInstalled(Context context, String pck) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed; only
            // that exception is caught.
            context.getPackageManager().getPackageInfo(pck, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A sideways shake: distance px to each side, cycles times within duration ms.
     */
    public static TranslateAnimation createShakeAnimation(int distance, int cycles, int duration) {
        TranslateAnimation animation = new TranslateAnimation(0, distance, 0, 0);
        // CycleInterpolator follows a sine, so the view swings out to +distance and back through 0
        // to -distance, cycles times, and ends where it started: with 10, 3 and 600 it crosses 20
        // px three times each way in 600 ms.
        animation.setInterpolator(new CycleInterpolator(cycles));
        animation.setDuration(duration);
        return animation;
    }
}
