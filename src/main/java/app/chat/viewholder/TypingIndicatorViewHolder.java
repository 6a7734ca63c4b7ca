package app.chat.viewholder;

import android.view.View;

/**
 * The agent is typing: the agent's avatar and a row of dots that grows and shrinks.
 */
public class TypingIndicatorViewHolder extends AgentBubble {
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            CharSequence dots = messageTextView.getText();
            messageTextView.setText(dots.length() >= 3 ? "." : dots + ".");
            messageTextView.postDelayed(this, 400);
        }
    };

    public TypingIndicatorViewHolder(View itemView) {
        super(itemView);
    }

    public void startTypingAnimation() {
        messageTextView.removeCallbacks(step);
        messageTextView.setText("...");
        messageTextView.postDelayed(step, 400);
    }

    @Override
    public void recycle() {
        messageTextView.removeCallbacks(step);
    }
}
