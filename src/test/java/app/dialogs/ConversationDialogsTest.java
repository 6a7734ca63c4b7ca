/*
 * Shows each information dialog fragment on a bare FragmentActivity and checks its title, message
 * and positive button text through the Robolectric dialog shadow, then clicks that button and
 * expects the dialog gone.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The conversation screen's information dialogs: each says what it is about, and its one button
 * closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationDialogsTest {
    private static void assertShownAndClosedByItsButton(String title, String message, String button) {
        // show() commits the fragment transaction asynchronously, so the looper is idled before
        // the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal after the click also goes through the main looper before isShowing can turn
        // false.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void endTheConversationFirstAndNewGuestUserAreClosedByTheirButton() {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // This fragment is shown with the framework manager from getFragmentManager and the next
        // with the support manager, each matching the manager type its show method takes.
        EndConversationFirstDialogFragment.newInstance().show(screen.getFragmentManager(), "end");
        assertShownAndClosedByItsButton("Clear history", "End the conversation before clearing the history.", "OK");

        NewUnauthUserDialogFragment.newInstance().show(screen.getSupportFragmentManager(), "guest");
        assertShownAndClosedByItsButton("New guest user", "You are chatting as a new guest user.", "OK");
    }
}
