package app.ui;

import androidx.fragment.app.Fragment;

import app.common.BroadcastSender;

/**
 * The brand's conversation. Closing it (its screen finishing) sends the conversation-closed
 * broadcast.
 */
public class ConversationFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requireActivity().isFinishing()) {
            BroadcastSender.sendBroadcast("LP_ON_CONVERSATION_FRAGMENT_CLOSED_INTENT_ACTION");
        }
    }
}
