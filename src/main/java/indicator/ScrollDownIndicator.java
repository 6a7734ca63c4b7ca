package indicator;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.R;

/**
 * The button over the message list that takes the user down to the newest messages: collapsed it
 * is an arrow, expanded it also tells how many unread messages arrived and from whom.
 */
public class ScrollDownIndicator extends TextView {
    private boolean expanded;

    public ScrollDownIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetAndHide() {
        expanded = false;
        setVisibility(View.GONE);
    }

    public void resetAndShowCollapsed() {
        expanded = false;
        setText("\u2193");
        setVisibility(View.VISIBLE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void show(int count, String agentName) {
        expanded = true;
        setText(getResources().getString(R.string.lp_scroll_down_unread, count,
                TextUtils.isEmpty(agentName) ? getResources().getString(R.string.lp_accessibility_agent) : agentName));
        setVisibility(View.VISIBLE);
    }
}
