package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import actions.TextPublisher;
import core.LivePersonCore;

/**
 * The conversation screen that showConversation opens; it holds the conversation fragment, and a
 * structured content "publishText" action sends its text through it.
 */
public class ConversationActivity extends AppCompatActivity implements TextPublisher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LivePersonCore.getInstance().setConversationScreen(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ConversationFragment(), "TAG_CONVERSATION_FRAGMENT")
                    .commitNow();
        }
    }

    @Override
    public void publishText(String containerId, String text) {
        ((ConversationFragment) getSupportFragmentManager().findFragmentByTag("TAG_CONVERSATION_FRAGMENT")).publishText(text);
    }
}
