/*
 * Shows four message rows in a RecyclerView inside a real activity and lets a handler bind each
 * row, then long-presses and taps the rows as a user would. Screen acts as the handler's activity
 * provider, action listener and selection listener, and writes every action into its done list.
 * longPress and choose read and click the context menu dialog, while the multi-select checks read
 * the menu of the action mode that Screen captures.
 */
package app.chat.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.chat.FileAttachment;
import viewholder.MessageViewHolder;

/**
 * The message list's menus as the consumer uses them: a long press's context menu, and
 * multi-select mode's action bar, with the conversation screen doing the actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageMenusTest {
    /**
     * The image attachment's path, which appears in every share and save entry that is recorded.
     */
    private static final String PHOTO = "/data/files/images/7/full/photo.jpg";

    /**
     * The conversation screen's part: it copies, shares and saves, and hears the selection; when
     * the selection ends it shows the rows again, unselected.
     */
    public static class Screen extends AppCompatActivity implements ActivityProvider, MessageActionListener, SelectionListener {
        /**
         * Entries are "verb argument", so a test checks both the order and the payloads with one
         * list comparison.
         */
        final List<String> done = new ArrayList<>();
        /**
         * Captured when the handler starts an action mode, so the test can reach the action bar's
         * menu.
         */
        ActionMode mode;
        /**
         * Set by show so that ending the selection can rebind every row.
         */
        RecyclerView list;

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public void saveFile(String filePath) {
            done.add("save " + filePath);
        }

        @Override
        public void openFile(String file) {
            done.add("open " + file);
        }

        @Override
        public void shareFile(String file, FileAction action) {
            // The action's string form is what appears, so the share choice shows up as "SHARE".
            done.add(action + " " + file);
        }

        @Override
        public void copyText(String text) {
            done.add("copy " + text);
        }

        @Override
        public void onSelectionStarted() {
            done.add("selecting");
        }

        @Override
        public void onSelectionEnded() {
            done.add("selected");
            // Rebinding calls bindItem for each row again, which is how the rows lose their
            // selected look; the test idles the looper before it checks.
            list.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            // The super call keeps the activity's own handling of the mode.
            super.onActionModeStarted(mode);
            this.mode = mode;
        }
    }

    static class Row extends MessageViewHolder {
        Row(View itemView) {
            super(itemView);
        }

        @Override
        public String getMessageText() {
            // Copy takes the text the row displays, read back from its TextView.
            return ((TextView) itemView).getText().toString();
        }
    }

    /**
     * texts and files run in parallel by position: rows 0 and 1 are plain text, row 2 is an image
     * with a local path, and row 3 is a document with a null path, which counts as not downloaded.
     */
    private final String[] texts = {"Hello", "How are you?", "photo.jpg", "scan.pdf"};
    private final FileAttachment[] files = {null, null,
            new FileAttachment(null, "IMAGE", PHOTO, "swift/photo", 3),
            new FileAttachment(null, "DOCUMENT", null, "swift/scan", 4)};
    private Screen screen;
    private RecyclerView list;

    private void show(MessageItemHandler handler) {
        // The handler must have its provider and listener before the first bind, because binding
        // happens during layout.
        handler.setActivityProvider(screen);
        handler.setSelectionListener(screen);
        list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Row(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(Row row, int position) {
                ((TextView) row.itemView).setText(texts[position]);
                // Every bind hands the handler the position, the row and its attachment, or null
                // for a text row.
                handler.bindItem(position, row, files[position]);
            }

            @Override
            public int getItemCount() {
                return texts.length;
            }
        });
        screen.setContentView(list);
        screen.list = list;
        // Idling runs layout, so the view holders exist before row() looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // This returns null for a position that has not been laid out, and the call would then
        // fail.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and returns the titles of the context menu's items, if one opened. */
    private List<String> longPress(int position) {
        // The reset makes getLatestDialog return null when no menu opens, rather than the dialog
        // from an earlier press.
        ShadowDialog.reset();
        row(position).performLongClick();
        List<String> titles = new ArrayList<>();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        if (menu != null) {
            ListView items = menu.getListView();
            // Titles are read from the dialog's list adapter in display order.
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                titles.add(items.getAdapter().getItem(i).toString());
            }
        }
        return titles;
    }

    private void choose(int item) {
        // Clicks the item by its index in that order, so 0 on the file menu is Share and 1 is
        // Save.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Before
    public void openScreen() {
        // setup takes the activity through create, start and resume, so it can take a content view
        // and start action modes.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void aLongPressOffersCopyForATextAndShareAndSaveForADownloadedFile() {
        show(new ContextMenuItemHandler(screen, null, false));

        assertEquals(List.of("Copy"), longPress(1));
        choose(0);
        assertEquals(List.of("copy How are you?"), screen.done);

        // Choosing an item closes the dialog, so the row is long-pressed again to reach Save.
        assertEquals(List.of("Share", "Save"), longPress(2));
        choose(0);
        assertEquals(List.of("Share", "Save"), longPress(2));
        choose(1);
        assertEquals(List.of("copy How are you?", "SHARE " + PHOTO, "save " + PHOTO), screen.done);

        // A file that is not downloaded yet offers nothing.
        assertEquals(List.of(), longPress(3));
    }

    @Test
    public void multiSelectCopiesTheSelectedTextsAndSharesOrSavesOneFile() {
        MultiSelectItemHandler handler = new MultiSelectItemHandler(screen, new ArrayList<>(), false);
        show(handler);

        // A long press starts selection mode with row 1 selected and reports "selecting".
        assertTrue(row(1).performLongClick());
        assertTrue(handler.isSelectionMode());
        Menu bar = screen.mode.getMenu();
        assertTrue(bar.findItem(R.id.action_mode_menu_copy).isVisible());
        // With text only, Copy shows and the More menu for files stays hidden.
        assertFalse(bar.findItem(R.id.action_mode_menu_more).isVisible());
        // Taps now select rows; a file that is not downloaded cannot be selected.
        row(0).performClick();
        row(3).performClick();
        assertTrue(row(0).isSelected() && row(1).isSelected());
        assertFalse(row(3).isSelected());

        // Copying joins the selected texts with newlines in position order, not in the order they
        // were selected, and then ends the mode, which reports "selected".
        bar.performIdentifierAction(R.id.action_mode_menu_copy, 0);
        assertEquals(List.of("selecting", "copy Hello\nHow are you?", "selected"), screen.done);
        assertFalse(handler.isSelectionMode());
        assertEquals(List.of(), handler.getSelectedPositions());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(row(0).isSelected() || row(1).isSelected());

        screen.done.clear();
        // Long-pressing the downloaded image starts a new mode with only that file selected.
        row(2).performLongClick();
        bar = screen.mode.getMenu();
        assertFalse(bar.findItem(R.id.action_mode_menu_copy).isVisible());
        // One downloaded file hides Copy and shows More, whose submenu holds Share and Save.
        assertTrue(bar.findItem(R.id.action_mode_menu_more).isVisible());
        Menu more = bar.findItem(R.id.action_mode_menu_more).getSubMenu();
        more.performIdentifierAction(R.id.action_mode_more_menu_share, 0);
        more.performIdentifierAction(R.id.action_mode_more_menu_save, 0);
        assertEquals(List.of("selecting", "SHARE " + PHOTO, "save " + PHOTO), screen.done);

        // A text with the file: neither Copy nor Share/Save. Unselecting all ends the mode.
        row(0).performClick();
        // A text together with a file offers neither Copy nor the file actions.
        assertFalse(bar.findItem(R.id.action_mode_menu_copy).isVisible());
        assertFalse(bar.findItem(R.id.action_mode_menu_more).isVisible());
        row(0).performClick();
        // Once both rows are unselected the selection is empty, which ends the mode on its own.
        row(2).performClick();
        assertFalse(handler.isSelectionMode());
        assertEquals("selected", screen.done.get(screen.done.size() - 1));
        // Lets the rebinding posted by onSelectionEnded finish.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
