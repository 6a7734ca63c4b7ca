/*
 * Checks MainActivity on its own, built by Robolectric without the server driver. It covers the
 * layout's views and the hidden web view fragment after start, and the rate card's visibility as a
 * flag in the session preferences changes.
 */
package com.dalribex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dalribex.wrapper.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsLayoutAndTheHiddenWrapperFragment() {
        // setup() drives create, start, postCreate, resume and visible, so the fragment
        // transaction has run by the time the fragment is looked up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(activity.isActivityResumed());
        assertNotNull(activity.findViewById(R.id.layout_content));
        assertNotNull(activity.findViewById(R.id.rma_container));
        assertNotNull(activity.findViewById(R.id.custom_snackbar_internet_connection));
        Fragment wrapper = activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
        assertTrue(wrapper instanceof WebViewFragment);
        assertTrue(wrapper.isAdded());
        assertTrue(wrapper.isHidden());
    }

    @Test
    public void theRateCardShowsOnlyWhileRatingIsEnabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = activity.findViewById(R.id.rma_container);

        // The flag is written straight into the "session" preferences before each call, so
        // showRateMyAppIfEligible reads the new value; false hides the card.
        activity.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putBoolean("rate_app_enabled", false).commit();
        activity.showRateMyAppIfEligible();
        assertEquals(View.GONE, card.getVisibility());

        // Removing the key, rather than setting it true, shows the card, so an absent flag counts
        // as enabled.
        activity.getSharedPreferences("session", Context.MODE_PRIVATE).edit().remove("rate_app_enabled").commit();
        activity.showRateMyAppIfEligible();
        assertEquals(View.VISIBLE, card.getVisibility());
    }
}
