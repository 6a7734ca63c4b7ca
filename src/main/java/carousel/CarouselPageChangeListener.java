package carousel;

import androidx.viewpager.widget.ViewPager;

import structuredcontent.StructuredContentViewBuilder;

/**
 * While the consumer swipes the carousel's cards, the bubble holding it does not scroll.
 */
public class CarouselPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final StructuredContentViewBuilder.ContainerCallback operations;

    public CarouselPageChangeListener(StructuredContentViewBuilder.ContainerCallback operations) {
        this.operations = operations;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        operations.setScrollable(state == ViewPager.SCROLL_STATE_IDLE);
    }
}
