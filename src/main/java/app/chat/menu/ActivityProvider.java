/*
 * Supplies the Activity that handlers need for menus and action modes.
 */
package app.chat.menu;

import android.app.Activity;

public interface ActivityProvider {
    Activity getActivity();
}
