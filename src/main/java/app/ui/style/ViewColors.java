/*
 * Applies configured colors and dimensions to views and their backgrounds. Every method returns at
 * once on a null view. The three background methods change the existing drawable only when it has
 * the expected type and otherwise do nothing. Color and dimension values come from ConfigReader
 * rather than from the view's own resources.
 */
package app.ui.style;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import config.ConfigReader;

public class ViewColors {
    public static void applyBackground(View view, int color) {
        if (view == null) return;
        Drawable background = view.getBackground();
        // A background that is not a ColorDrawable, including none, is left unchanged.
        if (background instanceof ColorDrawable) {
            ((ColorDrawable)background).setColor(ConfigReader.getColor(color));
        }
    }
    public static void setBackgroundRes(View view, int id) {
        if (view == null) return;
        // Unlike the other methods, this replaces the background with a drawable loaded from the
        // view's resources, using no theme.
        view.setBackground(ResourcesCompat.getDrawable(view.getResources(), id, null));
    }

    public static void setGradientFill(View view, int color) {
        if (view == null) return;
        Drawable background = view.getBackground();
        // Only a GradientDrawable fill is recolored; other backgrounds are left as they are.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setColor(ConfigReader.getColor(color));
        }
    }

    public static void setGradientStroke(View view, int color, int width) {
        if (view == null) return;
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setStroke((int)ConfigReader.getDimension(width), ConfigReader.getColor(color));
        }
    }

    public static void setTextColor(TextView view, int id) {
        if (view == null) return;
        view.setTextColor(ConfigReader.getColor(id));
    }

    public static void setLinkTextColor(TextView view, int id) {
        if (view == null) return;
        view.setLinkTextColor(ConfigReader.getColor(id));
    }
}
