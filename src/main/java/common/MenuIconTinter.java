package common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

/**
 * Tints a menu item's icon with a colour resource. The icon is mutated first, so other users of the
 * same drawable keep their colour.
 */
public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }

        icon = icon.mutate();
        icon.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN));
        item.setIcon(icon);
    }
}
