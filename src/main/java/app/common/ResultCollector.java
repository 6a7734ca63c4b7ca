/*
 * Gathers results from several asynchronous producers and hands the whole list to one callback
 * once every slot has delivered. Each newSlot call raises the pending count, each slot delivers at
 * most once, and the last delivery is delayed once on the handler from ApiClientHolder.
 */
package app.common;

import app.resources2.ApiClientHolder;

import java.util.ArrayList;

public class ResultCollector<T> {

    private final CollectionCallback<T> callback;
    private ArrayList<T> results;
    private int pending = 0;
    private boolean cancelled;

    public ResultCollector(CollectionCallback<T> callback) {
        this.callback = callback;
        this.results = new ArrayList<>();
        this.cancelled = false;
    }

    public Slot newSlot() {
        // Counts slots created but not yet delivered: three slots give 3, and the callback runs
        // when the third delivery brings the count to 0.
        pending++;
        return new Slot();
    }

    public interface CollectionCallback<T> {
        void onCollected(ArrayList<T> results);
    }

    public class Slot {
        private boolean delivered = false;

        private Slot() {}

        public void submit(T result) {
           deliver(result, false);
        }

        private void deliver(T result, boolean isRetry) {
            if (cancelled)
                return;

            // A second submit from the same slot is ignored, so pending goes down only once per
            // slot.
            if (delivered)
                return;

            // the last pending slot waits briefly once before completing the collection
            if (pending == 1 && !isRetry) {
                ApiClientHolder.instance.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry skips the wait. If newSlot was called during the 100 ms,
                        // pending is above 1 here and the list is not handed over yet.
                        deliver(result, true);
                    }
                }, 100);

                return;
            }



            delivered = true;
            results.add(result);
            pending--;

            if (pending == 0) {
                ResultCollector.this.callback.onCollected(ResultCollector.this.results);
            }
        }
    }
}
