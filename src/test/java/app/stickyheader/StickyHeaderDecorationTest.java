package app.stickyheader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Date headers over a message list: each day's first message has its header above it, and the
 * header of the day at the top stays pinned there until the next day's header pushes it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StickyHeaderDecorationTest {
    private static final int ROW = 100;
    private static final int HEADER = 40;
    /** The day of each message: three on Monday, two on Tuesday, three on Wednesday. */
    private static final String[] DAYS = {"Mon", "Mon", "Mon", "Tue", "Tue", "Wed", "Wed", "Wed"};

    /** Where each header was drawn: "day@top". */
    private final List<String> drawn = new ArrayList<>();

    private class Header extends View {
        String day;

        Header(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEADER));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawn.add(day + "@" + (int) ((DrawCanvas) canvas).lastTop);
        }
    }

    /** Remembers where the last thing drawn was moved to. */
    private static class DrawCanvas extends Canvas {
        float lastTop;

        @Override
        public void translate(float dx, float dy) {
            super.translate(dx, dy);
            lastTop = dy;
        }
    }

    private class Messages extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HeaderAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.getLayoutParams().height = heights == null ? ROW : heights[position];
        }

        @Override
        public RecyclerView.ViewHolder createHeaderHolder(ViewGroup parent) {
            return new RecyclerView.ViewHolder(new Header(parent.getContext())) {
            };
        }

        @Override
        public void bindHeaderHolder(RecyclerView.ViewHolder holder, int position) {
            ((Header) holder.itemView).day = DAYS[position];
        }

        @Override
        public long getItemId(int position) {
            return DAYS[position].hashCode();
        }

        @Override
        public int getItemCount() {
            return DAYS.length;
        }
    }

    private RecyclerView list;
    /** Each message's height, when they differ. */
    private int[] heights;

    @Before
    public void showList() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        Messages messages = new Messages();
        list.setAdapter(messages);
        list.addItemDecoration(new StickyHeaderDecoration(messages));
        screen.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int top(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.getTop();
    }

    private List<String> draw() {
        drawn.clear();
        list.draw(new DrawCanvas());
        return new ArrayList<>(drawn);
    }

    @Test
    public void eachDaysFirstMessageHasItsHeaderAbove() {
        assertEquals(HEADER, top(0));
        assertEquals(HEADER + ROW, top(1));
        assertEquals(HEADER + 3 * ROW + HEADER, top(3));
        assertEquals(List.of("Mon@0", "Tue@" + (3 * ROW + HEADER)), draw());
    }

    @Test
    public void theTopDaysHeaderIsPinnedUntilTheNextDayPushesItOut() {
        list.scrollBy(0, 150);
        // Monday's second message is partly scrolled away; its header stays at the top.
        assertEquals(-10, top(1));
        assertEquals(List.of("Mon@0", "Tue@" + (top(3) - HEADER), "Wed@" + (top(5) - HEADER)), draw());

        // Tuesday's header is 20 px from the top and pushes Monday's 20 px up.
        list.scrollBy(0, top(3) - 60);
        assertEquals(60, top(3));
        assertEquals(List.of("Mon@-20", "Tue@20", "Wed@" + (top(5) - HEADER)), draw());
    }

    @Test
    public void belowTheListsPaddingTheNextDayPushesThePinnedHeaderOverAShortRowUnderIt() {
        // The list clips to its top padding; Monday's last message is shorter than a header.
        heights = new int[] {100, 120, 20, 100, 100, 100, 100, 100};
        list.setPadding(0, 100, 0, 0);
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollBy(0, top(1) + 10);
        assertEquals(-10, top(1));
        // Monday's header is pinned below the padding, over the short row; Tuesday's, 30 px down,
        // pushes it 10 px up.
        assertEquals(List.of("Mon@90", "Tue@130", "Wed@" + (top(5) - HEADER)), draw());
    }
}
