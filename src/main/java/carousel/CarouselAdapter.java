/*
 * Carousel cards are built on demand as pager pages. The pager asks instantiateItem for a
 * position's view, which a new StructuredContentViewBuilder builds from that card's element.
 * destroyItem removes the view again. Because each page's key object is the view itself,
 * isViewFromObject is a plain identity check.
 */
package carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import messaging.list.MetadataListener;
import model.Element;
import structuredcontent.StructuredContentViewBuilder;

/**
 * The carousel's pages: each card is built from its element when the pager needs it.
 */
public class CarouselAdapter extends PagerAdapter {
    private final Context context;
    private final String containerId;
    private final List<? extends Element> cards;
    private final StructuredContentViewBuilder.ContainerCallback operations;
    private final MetadataListener actionHandler;

    public CarouselAdapter(Context context, String containerId, List<? extends Element> cards,
                           StructuredContentViewBuilder.ContainerCallback operations, MetadataListener actionHandler) {
        this.context = context;
        this.containerId = containerId;
        this.cards = cards;
        this.operations = operations;
        this.actionHandler = actionHandler;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new builder per card, because each builder holds one container.
        StructuredContentViewBuilder builder = new StructuredContentViewBuilder(context, containerId, actionHandler, operations);
        cards.get(position).accept(builder);
        View card = builder.getContainer();
        // The adapter must add the page to the pager's container itself before returning it.
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object card) {
        container.removeView((View) card);
    }

    @Override
    public boolean isViewFromObject(View view, Object card) {
        // instantiateItem returns the view as the key, so identity suffices.
        return view == card;
    }
}
