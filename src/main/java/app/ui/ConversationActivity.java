package app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import core.LivePersonCore;

/**
 * The conversation screen that showConversation opens; it holds the conversation fragment.
 */
public class ConversationActivity extends AppCompatActivity {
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
}
