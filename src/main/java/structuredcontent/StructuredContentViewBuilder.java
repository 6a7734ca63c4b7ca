/*
 * Turns a tree of structured-content elements into Android views by visiting each element and
 * adding its view to the current container. The first visit decides the root: a leaf element calls
 * ensureContainer for a vertical LinearLayout, and a layout element uses its own LinearLayout.
 * Quick replies or carousels become the root only when none exists yet. A layout visit swaps in a
 * nested container, visits each child with border flags and inserts separators. It then attaches
 * the nested container to its parent and restores the parent. Accessibility text accumulates in
 * the base-class buffer and is copied onto the container.
 */
package structuredcontent;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import carousel.CarouselAdapter;
import carousel.CarouselPageChangeListener;

import com.google.android.gms.maps.MapView;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies.QuickRepliesControl;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager.CustomViewPager;
import com.evdedex.infra.ui.view.ui.RoundedCornersLayout;
import com.squareup.picasso.Picasso;

import containers.CarouselElement;
import containers.LayoutElement;
import containers.QuickRepliesElement;

import element.ButtonElement;
import element.ButtonStyle;
import element.ImageElement;
import element.LocationElement;
import element.TextElement;

import listeners.QuickRepliesListener;

import logging.Logger;

import model.Element;

import app.R;

import messaging.list.MetadataListener;

import config.ConfigReader;

public class StructuredContentViewBuilder extends BaseViewBuilder {
    public static final String TAG = "StructuredContentViewBuilder";
    /**
     * Handed to the quick replies control in visit(QuickRepliesElement), so setListener must be
     * called before that visit for it to take effect.
     */
    protected QuickRepliesListener listener = null;
    /**
     * Current target for new views. It is null until the first visit, is replaced by a nested
     * layout while that layout's children are visited, and is what getContainer returns.
     */
    private ViewGroup container = null;

    public StructuredContentViewBuilder(Context context, String containerId,MetadataListener actionHandler, ContainerCallback operations) {
        super(context,containerId,actionHandler,operations);
    }

    private void updateContentDescription(View itemView, String contentTitle, String contentDescription) {

        // The container receives the cumulative text of every element described so far, not only
        // this one.
        String customContentDescription = appendContentDescription(itemView, contentTitle, contentDescription);

        container.setContentDescription(customContentDescription);
    }

    private void adjustTextPadding(TextView textView) {
        // Looks at the container's current last child, so it must run before the new text view is
        // added. Text that follows a button, image or map gets three times its top padding; for
        // example, 4 px becomes 12 px.
        View lastView = container.getChildAt(container.getChildCount() - 1);

        if (lastView != null && (lastView instanceof Button || lastView instanceof ImageView || lastView instanceof MapView)) {
            textView.setPadding(textView.getPaddingLeft(),
                    textView.getPaddingTop() * 3,
                    textView.getPaddingRight(),
                    textView.getPaddingBottom()
            );
        }
    }

    /**
     * A separator goes between child i and child i+1 when the next child matches the rules below.
     * The returned index points at the inserted separator, so the caller's loop steps past it. The
     * vertical flag selects a vertical separator line, which horizontal layouts use.
     */
    private int insertSeparator(LayoutInflater inflater, int i, boolean vertical) {
        int separatorIdentifier = vertical ?
                R.layout.lpmessaging_ui_chat_bubble_sc_vertical_separator :
                R.layout.lpmessaging_ui_chat_bubble_sc_horizontal_separator;
        View curElement = container.getChildAt(i);
        View nextElement = container.getChildAt(i + 1);
        if (nextElement != null) {
            // A text view after another text view gets a separator only in a horizontal row. In a
            // vertical stack, a text view needs a non-text view before it to get one.
            if ((nextElement instanceof android.widget.Button) ||
                    (nextElement instanceof MapView) ||
                    (nextElement instanceof ImageView) ||
                    (nextElement instanceof LinearLayout) ||
                    ((nextElement instanceof TextView) && vertical) ||
                    (!(curElement instanceof TextView) && (nextElement instanceof TextView))) {
                View separator = inflater.inflate(separatorIdentifier, container, false);
                separator.setBackgroundColor(separator.getResources().getColor(R.color.structured_content_border_color));
                separator.setContentDescription("");
                container.addView(separator, i + 1);
                i++;
            }
        }
        return i;
    }

    /**
     * First, last and middle children get different border flags depending on orientation. A
     * single child matches index 0 and gets the first-child flags.
     */
    private void setBorderForElement(LayoutElement layoutElement, Element subElement, int index) {
        // For a vertical layout of three children this gives (false, true, true, true), then
        // (false, true, false, true), then (true, true, false, true).
        boolean isVertical = layoutElement.isVertical();
        if (index == 0) {
            if (isVertical) {
                subElement.setBorders(false, true, true, true);
            }
            else {
                subElement.setBorders(false, true, false, false);
            }
        }
        else if (index == layoutElement.getElements().size() - 1) {
            if (isVertical) {
                subElement.setBorders(true, true, false, true);
            }
            else {
                subElement.setBorders(false, false, false, true);
            }
        }
        else {
            if (isVertical) {
                subElement.setBorders(false, true, false, true);
            }
            else {
                subElement.setBorders(false, false, false, false);
            }
        }
    }

    @Override
    public void visit(ButtonElement element) {
        ensureContainer();
        LayoutInflater inflater = LayoutInflater.from(context);
        Button button = (Button) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_button, container, false);

        ButtonStyle style =  element.getButtonStyle();
        applyTextStyle(button, style);

        // The border colour, when present, becomes the whole button background colour.
        if (style.getBorderColor() != null) {
            button.setBackgroundColor(style.getBorderColor());
        }

        button.setText(element.getTitle());

        setClickAction(element, button);

        // The empty title makes the description start with a comma. For example, accessibility
        // text "Buy" gives ", Buy, ".
        updateContentDescription(button, "",element.getAccessibility());

        container.addView(button);
    }

    @Override
    public void visit(TextElement element) {
        ensureContainer();
        LayoutInflater inflater = LayoutInflater.from(context);
        TextView textView = (TextView) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_text_view, container, false);

        textView.setText(element.getText());
        applyTextStyle(textView, element.getStyle());

        adjustTextPadding(textView);

        updateContentDescription(textView, context.getString(R.string.lp_accessibility_sc_text), element.getAccessibility());

        container.addView(textView);
    }

    @Override
    public void visit(QuickRepliesElement element) {
        // Raises the host's page limit, uses its padding for the replies, and then turns off
        // nested scrolling and scrolling on the host.
        operations.setPageLimit(100);
        int padding = operations.getPadding();

        // The throwaway LinearLayout only supplies layout parameters during inflation. With
        // attachToRoot false, the control is not added to it.
        QuickRepliesControl quickRepliesViewer = (QuickRepliesControl) LayoutInflater.from(context).inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_quick_replies,new LinearLayout(context), false);
        quickRepliesViewer.setQuickReplies(element,padding,containerId, actionHandler, listener);
        operations.setNestedScrolling(false);
        operations.setScrollable(false);

        if(container == null) {
            container = quickRepliesViewer;
        }
    }

    @Override
    public void visit(ImageElement element) {
        ensureContainer();
        LayoutInflater inflater = LayoutInflater.from(context);
        RoundedCornersLayout layout = (RoundedCornersLayout) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_image, container, false);
        ImageView imageView = layout.findViewById(R.id.image_element);

        boolean bottomLeft = element.bottomLeft;
        boolean topLeft = element.topLeft;
        boolean topRight = element.topRight;
        boolean bottomRight = element.bottomRight;

        // A corner without its flag gets radius 0, so only flagged corners are rounded, using the
        // configured values.
        float bottomLeftRadius = bottomLeft ? ConfigReader.getDimension(R.dimen.structured_content_bottom_left_radius) : 0;
        float topLeftRadius = topLeft ? ConfigReader.getDimension(R.dimen.structured_content_top_left_radius) : 0;
        float topRightRadius = topRight ? ConfigReader.getDimension(R.dimen.structured_content_top_right_radius) : 0;
        float bottomRightRadius = bottomRight ? ConfigReader.getDimension(R.dimen.structured_content_bottom_right_radius) : 0;

        float strokeWidth = ConfigReader.getDimension(R.dimen.structured_content_border_width);
        int strokeColor = ConfigReader.getColor(R.color.structured_content_border_color);

        layout.setCornerRadii(bottomLeftRadius, topLeftRadius, topRightRadius, bottomRightRadius);

        layout.setRoundedCorners(bottomLeft, topLeft, topRight, bottomRight);
        layout.setBorderColor(strokeColor);
        layout.setBorderWidth(strokeWidth);

        // Picasso loads the URL asynchronously and shows the broken-image drawable if loading
        // fails.
        Picasso.get().load(element.getUrl()).error(R.drawable.lp_messaging_ui_icon_image_broken).into(imageView);

        // The click listener sits on the rounded wrapper, while the description goes on the inner
        // image view.
        setClickAction(element, layout);

        updateContentDescription(imageView,context.getString(R.string.lp_accessibility_sc_image),element.getAccessibility());

        container.addView(layout);
    }

    @Override
    public void visit(LayoutElement layoutElement) {
        int layout;
        if (layoutElement.isVertical()) {
            layout = R.layout.lpmessaging_ui_chat_bubble_sc_layout_vertical;
        } else {
            layout = R.layout.lpmessaging_ui_chat_bubble_sc_layout_horizontal;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout newContainer = (LinearLayout) inflater.inflate(layout, new LinearLayout(context), false);
        // Saved so that a nested layout can be attached to its parent, and the parent restored,
        // after its children are built.
        ViewGroup lastContainer = this.container;

        // Only the top-level layout gets the border background; nested layouts keep their inflated
        // look.
        if (this.container == null) {
            this.container = newContainer;
            this.container.setBackground(context.getResources().getDrawable(R.drawable.vertical_border_line));
        }
        else {
            this.container = newContainer;
        }

        // Border flags are set on each child before it is visited, and each child's views land in
        // this new container.
        for (int i = 0; i < layoutElement.getElements().size(); i++) {
            Element subLayoutElement = layoutElement.getElements().get(i);
            setBorderForElement(layoutElement, subLayoutElement, i);
            subLayoutElement.accept(this);
        }

        // getChildCount is read on every pass, so the loop bound grows as separators are inserted.
        // The index returned by insertSeparator makes the next pass skip the separator.
        if (layoutElement.isVertical()) {
            for (int i = 0; i < this.container.getChildCount(); i++) {
                i = insertSeparator(inflater, i, false);
            }
        } else {
            for (int i = 0; i < this.container.getChildCount(); i++) {
                View view = this.container.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Weight 1 on each element view makes them share the row's spare width equally.
                // Separators are skipped, so they keep their own size. For two buttons the row
                // ends as button, separator, button.
                params.weight = 1;
                view.setLayoutParams(params);
                i = insertSeparator(inflater, i, true);
            }
        }

        // For a nested layout, the new container is attached to the saved parent, which becomes
        // current again. At top level, the new layout stays as the root.
        if (lastContainer != null) {
            lastContainer.addView(this.container);
            this.container = lastContainer;
        }

        // Copies the whole accumulated description, covering every element visited so far, onto
        // whichever container is current.
        this.container.setContentDescription(contentDescription.toString());
    }

    @Override
    public void visit(LocationElement element) {
        ensureContainer();
        LayoutInflater inflater = LayoutInflater.from(context);
        RoundedCornersLayout layout = (RoundedCornersLayout) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_map, container, false);
        MapView mapView = layout.findViewById(R.id.map_view_element);

        boolean bottomLeft = element.bottomLeft;
        boolean topLeft = element.topLeft;
        boolean topRight = element.topRight;
        boolean bottomRight = element.bottomRight;

        float bottomLeftRadius = bottomLeft ? ConfigReader.getDimension(R.dimen.structured_content_bottom_left_radius) : 0;
        float topLeftRadius = topLeft ? ConfigReader.getDimension(R.dimen.structured_content_top_left_radius) : 0;
        float topRightRadius = topRight ? ConfigReader.getDimension(R.dimen.structured_content_top_right_radius) : 0;
        float bottomRightRadius = bottomRight ? ConfigReader.getDimension(R.dimen.structured_content_bottom_right_radius) : 0;

        float strokeWidth = ConfigReader.getDimension(R.dimen.structured_content_border_width);
        int strokeColor = ConfigReader.getColor(R.color.structured_content_border_color);

        layout.setCornerRadii(bottomLeftRadius, topLeftRadius, topRightRadius, bottomRightRadius);

        layout.setRoundedCorners(bottomLeft, topLeft, topRight, bottomRight);
        layout.setBorderColor(strokeColor);
        layout.setBorderWidth(strokeWidth);

        // Everything below, including adding the layout to the container, happens only when the
        // map view is found.
        if (mapView != null) {
            // A MapView needs onCreate before getMapAsync. Passing null means no saved state is
            // restored.
            mapView.onCreate(null);

            mapView.getMapAsync(new MapReadyListener(this, element, mapView));

            Logger.debug(TAG, "onGlobalLayout: setting PreDraw listener ");
            // The height is set on the first pre-draw pass, once the width is known, and the
            // listener then removes itself so it runs only once. A 600 px wide map gets a 400 px
            // height. Both log lines run before the new parameters are applied, so they print the
            // same height.
            mapView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    ViewGroup.LayoutParams params = mapView.getLayoutParams();
                    Logger.debug(TAG, "onGlobalLayout: map dimensions: Height= " + mapView.getHeight() + ", Width=" + mapView.getWidth());
                    params.height = mapView.getWidth() * 2 / 3;
                    Logger.debug(TAG, "onGlobalLayout: map dimensions (after change): Height= " + mapView.getHeight() + ", Width=" + mapView.getWidth());
                    mapView.setLayoutParams(params);
                    mapView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
            updateContentDescription(mapView,context.getString(R.string.lp_accessibility_sc_map),element.getAccessibility());

            container.addView(layout);
        }
    }

    @Override
    public void visit(CarouselElement element) {
        // As with quick replies, the carousel raises the host's page limit before it is built.
        operations.setPageLimit(100);

        int carouselMarginDp = element.getMargin();

        CustomViewPager customViewPager = (CustomViewPager) LayoutInflater.from(context).inflate(R.layout.lpmessaging_ui_chat_bubble_sc_carousel, new LinearLayout(context), false);
        int padding = operations.getPadding();

        customViewPager.setClipToPadding(false);
        // The element's margin is in dp and becomes the pixel gap between pages.
        customViewPager.setPageMargin(dpToPixels(customViewPager.getContext(), carouselMarginDp));

        customViewPager.setAccessibilityDelegate(new ViewPagerAccessibilityDelegate());

        // With clipToPadding off, pages can draw into the equal left and right padding taken from
        // the host.
        customViewPager.setPadding(padding, 0, padding, 0);
        customViewPager.addOnPageChangeListener(new CarouselPageChangeListener(operations));
        customViewPager.setActivated(true);

        if(container == null) {
            container = customViewPager;
        }

        // The adapter builds the pages from the carousel's child elements, using the same
        // container id, callbacks and metadata listener.
        customViewPager.setAdapter(new CarouselAdapter(context, containerId, element.getElements(), operations, actionHandler));
    }

    /**
     * Creates a full-width, wrap-height vertical LinearLayout with the border background, but only
     * when no container exists. Later calls leave the current container in place.
     */
    public void ensureContainer() {
        if (container == null) {
            LinearLayout linearLayout = new LinearLayout(this.context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setBackground(context.getResources().getDrawable(R.drawable.vertical_border_line));
            container = linearLayout;
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void setListener(QuickRepliesListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the view that hosts the built content. The quick replies and carousel visits
     * use it to change scrolling, paging and padding.
     */
    public interface ContainerCallback {
        void setScrollable(boolean scrollable);
        void setPageLimit(final int limit);
        void setNestedScrolling(final boolean nested);
        int getPadding();
    }

    /**
     * When a pager child other than the first one asks to send an accessibility event, scrolls the
     * pager to the child's left edge minus half the screen width plus half the child's width. For
     * example, a 1080 px screen and a 600 px child at left 1200 give a scroll x of 1200 - 540 +
     * 300 = 960. The event is always passed on to the default handling.
     */
    class ViewPagerAccessibilityDelegate extends View.AccessibilityDelegate {

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {

            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;


            if(host instanceof androidx.viewpager.widget.ViewPager) {
                androidx.viewpager.widget.ViewPager viewPager = (androidx.viewpager.widget.ViewPager) host;

                int clickedItemX = child.getLeft() - screenWidth / 2 + child.getWidth()/2;

                if(viewPager.getChildAt(0) != child) {
                    viewPager.scrollTo(clickedItemX, 0); // scroll to the child's position
                }
            }

            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
