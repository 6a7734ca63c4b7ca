/*
 * Runs the conversation screen's content: onCreate reads the brand id and registers a local
 * receiver for the user-expired broadcast, and onDestroy unregisters it. onCreateView builds the
 * message list, whose adapter is fed by the chat controller's messages and restores the scroll
 * position and multi-selection saved by onSaveInstanceState. Row actions from the adapter go to a
 * MultiSelectItemHandler, which calls back into copyText, shareFile and saveFile here. File taps
 * come back through openFile. Sending, downloading and history clearing all go through the
 * ChatManager controller with the same brand id.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.R;
import app.chat.menu.ActivityProvider;
import app.chat.menu.MessageActionListener;
import app.chat.menu.MultiSelectItemHandler;
import app.common.BroadcastSender;
import app.dialogs.ClearHistoryDialogFragment;
import app.dialogs.EndConversationFirstDialogFragment;
import app.dialogs.NewUnauthUserDialogFragment;
import app.resources.AppStringIds;
import app.resources2.ApiClientHolder;
import app.stickyheader.StickyHeaderDecoration;
import chat.ChatManager;
import core.LivePersonCore;
import files.FileSharingHandler;
import logging.Logger;
import messaging.list.MessagesAsListAdapter;
import sharing.FileType;

/**
 * The brand's conversation: the message list, the input box and its send button, the message
 * menus' actions, the opening of a tapped file, and the clear-history menu. Closing it (its
 * screen finishing) sends the conversation-closed broadcast.
 */
public class ConversationFragment extends Fragment implements MessageActionListener, ActivityProvider, FileSharingHandler {
    /**
     * Log tag passed to Logger when a save fails or no app can open a link.
     */
    private static final String TAG = "ConversationFragment";

    /**
     * Created in onCreateView, so getAdapter returns null before the view exists.
     */
    private MessagesAsListAdapter adapter;
    private MultiSelectItemHandler itemHandler;
    private RecyclerView messageList;
    private EditText input;
    /**
     * Read once in onCreate and passed with every send, download and history check.
     */
    private String brandId;

    /**
     * A guest (unauthenticated) consumer whose id the server no longer knows goes on as a new
     * guest: the user is told.
     */
    private final BroadcastReceiver userExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The isAdded check skips a detached fragment, and the tag lookup keeps a repeated
            // broadcast from stacking a second dialog.
            if (isAdded() && getParentFragmentManager().findFragmentByTag("new_unauth_user") == null) {
                NewUnauthUserDialogFragment.newInstance().show(getParentFragmentManager(), "new_unauth_user");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, so the clear-history item
        // would not appear.
        setHasOptionsMenu(true);
        brandId = LivePersonCore.getInstance().getConfig().getBrand();
        // Registered here and unregistered in onDestroy, so the receiver spans the fragment's
        // whole life, including while its view is torn down.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(userExpiredReceiver, new IntentFilter("LP_ON_USER_EXPIRED_INTENT_ACTION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lpmessaging_ui_conversation_fragment, container, false);
        messageList = view.findViewById(R.id.lpui_message_list);
        messageList.setLayoutManager(new LinearLayoutManager(getContext()));
        input = view.findViewById(R.id.lpui_enter_message_text);
        input.setHint(AppStringIds.lp_enter_message);
        Button send = view.findViewById(R.id.lpui_enter_message_send);
        send.setText(AppStringIds.lp_send);
        // The text is trimmed, so whitespace-only input sends nothing, and the box is cleared
        // before sending.
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                input.setText("");
                publishText(text);
            }
        });

        // These defaults hold on a first creation: no saved scroll state and nothing selected.
        Parcelable layoutState = null;
        ArrayList<Integer> selected = null;
        boolean selectedFile = false;
        if (savedInstanceState != null) {
            layoutState = savedInstanceState.getParcelable("list_state");
            selected = savedInstanceState.getIntegerArrayList("selected_positions");
            selectedFile = savedInstanceState.getBoolean("selected_file");
        }
        // Rebuilt with the restored selection, so a rotation keeps the multi-select state.
        itemHandler = new MultiSelectItemHandler(this, selected, selectedFile);
        itemHandler.setActivityProvider(this);
        adapter = new MessagesAsListAdapter(messageList, view,
                view.findViewById(R.id.lpui_scroll_down_indicator),
                ChatManager.getInstance().getController().messages, brandId, layoutState);
        // Row actions go to the selection handler, while file taps on rows come back to this
        // fragment.
        adapter.setActionListener(itemHandler);
        adapter.setFileSharingHandler(this);
        messageList.addItemDecoration(new StickyHeaderDecoration(adapter));
        messageList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The input box takes focus on every resume.
        input.requestFocus();
    }

    public MessagesAsListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sends a text into the conversation as the consumer's message: what the input box and a
     * structured content "publishText" action send.
     */
    public void publishText(String text) {
        // This method does no empty check of its own; only the send button's handler trims and
        // skips empty text.
        ChatManager.getInstance().getController().sendMessage(brandId, text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // messageList and itemHandler are both set in onCreateView, so a null list means there is
        // no selection to save either. The keys must match the ones read in onCreateView.
        if (messageList != null) {
            outState.putParcelable("list_state", messageList.getLayoutManager().onSaveInstanceState());
            // Copied into an ArrayList because putIntegerArrayList takes only that type.
            outState.putIntegerArrayList("selected_positions", new ArrayList<Integer>(itemHandler.getSelectedPositions()));
            outState.putBoolean("selected_file", itemHandler.hasSelectedFile());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Its id is the one that onOptionsItemSelected checks.
        menu.add(Menu.NONE, R.id.lpui_menu_clear_history, Menu.NONE, AppStringIds.lp_clear_history_menu_text);
    }

    /**
     * Clear history: only a closed conversation's history can be cleared; while it is open the
     * user is asked to end it first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to the default handling.
        if (item.getItemId() != R.id.lpui_menu_clear_history) {
            return super.onOptionsItemSelected(item);
        }
        if (!ChatManager.getInstance().getController().conversations.hasActiveConversation(brandId)) {
            // Both dialogs are shown through the activity's framework fragment manager, not the
            // support one.
            ClearHistoryDialogFragment.newInstance(brandId).show(requireActivity().getFragmentManager(), "clear_history");
        } else {
            EndConversationFirstDialogFragment.newInstance().show(requireActivity().getFragmentManager(), "end_conversation_first");
        }
        return true;
    }

    @Override
    public void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
    }

    @Override
    public void shareFile(String file, FileAction action) {
        // The authority is the prefix plus the package name. FileProvider throws
        // IllegalArgumentException if no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(requireContext(),
                ApiClientHolder.getAuthorityPrefix() + requireContext().getPackageName(), new File(file));
        // SHARE sends the uri as EXTRA_STREAM with ACTION_SEND. OPEN sets it as the data of
        // ACTION_VIEW. The MIME type comes from the content resolver in both cases.
        Intent intent = new Intent(action == FileAction.SHARE ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        if (action == FileAction.SHARE) {
            intent.putExtra(Intent.EXTRA_STREAM, uri).setType(requireContext().getContentResolver().getType(uri));
        } else {
            intent.setDataAndType(uri, requireContext().getContentResolver().getType(uri));
        }
        // Lets the chosen app read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Copies the file into the app's Downloads folder.
     */
    @Override
    public void saveFile(String filePath) {
        File source = new File(filePath);
        // The copy keeps the source's name in the app-specific Downloads folder. FileOutputStream
        // truncates a file of the same name there.
        File target = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), source.getName());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8192-byte chunks. A 20000-byte file goes as 8192, 8192 and 3616 bytes, and
            // the loop stops when read returns -1.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The path is toasted only after a full copy; a failure is only logged.
            Toast.makeText(requireContext(), target.getPath(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Opens a link (a link preview's page); anything else is a file of the conversation.
     */
    @Override
    public void openFile(String file) {
        if (file.contains("://")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(file)));
            } catch (ActivityNotFoundException e) {
                // With no app for the link, the user sees nothing; the failure is only logged.
                Logger.warn(TAG, "no app opens " + file);
            }
        } else {
            shareFile(file, FileAction.OPEN);
        }
    }

    /**
     * A tapped file: one not downloaded yet is downloaded (its row then shows it), a downloaded
     * one is opened.
     */
    @Override
    public void openFile(FileType fileType, String localUrl, String remotePath, String eventId, long fileRowId, String dialogId) {
        // Both null and "" count as not downloaded.
        if (TextUtils.isEmpty(localUrl)) {
            ChatManager.getInstance().getController().downloadFile(fileType, brandId, null, remotePath, fileRowId, eventId, false);
        } else {
            openFile(localUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(userExpiredReceiver);
        // A configuration change destroys the fragment without finishing the activity, so no
        // closed broadcast is sent on rotation.
        if (requireActivity().isFinishing()) {
            BroadcastSender.sendBroadcast("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION");
        }
    }
}
