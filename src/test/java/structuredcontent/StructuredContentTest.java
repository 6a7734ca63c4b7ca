/*
 * Builds structured content from JSON with QuickRepliesParser and StructuredContentViewBuilder on
 * a bare activity, then inspects the views and taps them as a consumer would. The builder's
 * outputs go into three records: metadata keeps each tapped element's metadata array, bubble keeps
 * the container calls the builder makes, and Screen.published keeps each published text under its
 * container ID. taps counts the listener calls. JUnit makes a new instance for each test, so these
 * records start empty every time.
 */
package structuredcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies.QuickRepliesControl;
import com.evdedex.infra.ui.view.ui.RoundedCornersLayout;
import com.google.android.gms.maps.MapView;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import actions.TextPublisher;
import app.R;
import app.resources2.ApiClientHolder;
import parsing.QuickRepliesParser;

/**
 * An agent's structured content and quick replies, built from their JSON into the views of a
 * bubble and tapped as the consumer would, on a screen that publishes the texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StructuredContentTest {
    /** The conversation screen's part: it sends a published text as the consumer's message. */
    public static class Screen extends Activity implements TextPublisher {
        /**
         * Each entry is containerId: text, in call order.
         */
        final List<String> published = new ArrayList<>();

        @Override
        public void publishText(String containerId, String text) {
            published.add(containerId + ": " + text);
        }
    }

    private final List<String> metadata = new ArrayList<>();
    private final List<String> bubble = new ArrayList<>();
    /**
     * Records the builder's container calls as readable lines; getPadding always answers 12.
     */
    private final StructuredContentViewBuilder.ContainerCallback operations = new StructuredContentViewBuilder.ContainerCallback() {
        @Override
        public void setScrollable(boolean scrollable) {
            bubble.add("scrollable " + scrollable);
        }

        @Override
        public void setPageLimit(int limit) {
            bubble.add("page limit " + limit);
        }

        @Override
        public void setNestedScrolling(boolean nested) {
            bubble.add("nested scrolling " + nested);
        }

        @Override
        public int getPadding() {
            return 12;
        }
    };
    private Screen screen;
    private int taps;

    @Before
    public void openScreen() {
        // Android starts the image loader's provider with the app.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // setup takes the activity through create, start and resume, so it can host views and
        // start intents.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        ApiClientHolder.instance.setApplicationContext(screen.getApplicationContext());
    }

    private ViewGroup build(String json) throws JSONException {
        // brand-1 is the container ID that prefixes every published text, and each metadata array
        // is stored as its string form.
        StructuredContentViewBuilder builder = new StructuredContentViewBuilder(screen, "brand-1",
                data -> metadata.add(data.toString()), operations);
        builder.setListener(() -> taps++);
        // The parser turns the JSON into an element tree, and accept walks it with the builder,
        // which then holds the built container.
        QuickRepliesParser.parse(new JSONObject(json)).accept(builder);
        return builder.getContainer();
    }

    @Test
    public void aCardShowsItsElementsInOrderAndAButtonSendsItsMetadataThenRunsItsActions() throws Exception {
        // org.json reads this lenient JSON, with single quotes and unquoted keys.
        ViewGroup card = build("{type: 'vertical', elements: ["
                + "{type: 'image', url: 'file:///no/such/image.png', accessibility: 'Shirt'},"
                + "{type: 'text', text: 'Red shirt', style: {bold: true, size: 'medium', color: '#FF0000'}},"
                + "{type: 'button', title: 'Buy', style: {'border-color': '#00FF00'},"
                + " metadata: [{type: 'ExternalId', id: 'shirt-1'}],"
                + " actions: [{type: 'publishText', text: 'I will take it'}, {type: 'link', uri: 'https://shop.example/shirt'}]},"
                + "{type: 'button', title: 'Later', metadata: [{id: 'later'}]}]}");

        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) card).getOrientation());
        // Image, text, button, button, with a line before the text and before each button.
        assertEquals(7, card.getChildCount());
        assertTrue(card.getChildAt(0) instanceof RoundedCornersLayout);
        // Elements and separators alternate, so the elements sit at 0, 2, 4 and 6 and the
        // separators at 1, 3 and 5.
        TextView text = (TextView) card.getChildAt(2);
        Button buy = (Button) card.getChildAt(4);
        Button later = (Button) card.getChildAt(6);
        for (int separator : new int[]{1, 3, 5}) {
            assertEquals(screen.getColor(R.color.structured_content_border_color),
                    ((ColorDrawable) card.getChildAt(separator).getBackground()).getColor());
        }

        assertEquals("Red shirt", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        // Size medium maps to large_text_size, while the button with no size gets
        // regular_text_size.
        assertEquals(screen.getResources().getDimension(R.dimen.large_text_size), text.getTextSize(), 0.01);
        assertEquals("Buy", buy.getText().toString());
        // The button's border-color becomes its background color.
        assertEquals(Color.GREEN, ((ColorDrawable) buy.getBackground()).getColor());
        assertEquals(screen.getResources().getDimension(R.dimen.regular_text_size), buy.getTextSize(), 0.01);
        assertEquals("Image, Shirt, Text, , , , , , ", card.getContentDescription().toString());

        // A tap sends the button's metadata first and then runs its actions in order: publishText
        // adds to published, and link starts a VIEW intent for its URI.
        buy.performClick();
        assertEquals(List.of(new JSONArray("[{type: 'ExternalId', id: 'shirt-1'}]").toString()), metadata);
        assertEquals(List.of("brand-1: I will take it"), screen.published);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/shirt", link.getDataString());

        // Without actions a button takes no taps, and its metadata stays.
        later.performClick();
        assertEquals(1, metadata.size());

        // The image could not be loaded: the broken-image sign shows.
        ImageView image = card.getChildAt(0).findViewById(R.id.image_element);
        // The image load ends off the main thread, so the loop sleeps 50 ms of real time and
        // advances the looper 100 ms, up to 100 times, until a drawable is set.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(R.drawable.lp_messaging_ui_icon_image_broken, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aMapIsReadyAtItsPlaceAndATapRunsItsActions() throws Exception {
        // la and lo are given as strings; the navigate action builds a geo URI from them.
        ViewGroup card = build("{type: 'horizontal', elements: ["
                + "{type: 'map', la: '51.5', lo: '-0.12', accessibility: 'The shop', metadata: [{id: 'map'}],"
                + " actions: [{type: 'navigate', la: '51.5', lo: '-0.12'}]},"
                + "{type: 'text', text: 'Open until six'}]}");
        MapView map = card.findViewById(R.id.map_view_element);
        // Side by side, the two share the row, with a line between them.
        assertEquals(3, card.getChildCount());
        // Both elements get weight 1, so the map and the text split the row equally.
        assertEquals(1, ((LinearLayout.LayoutParams) card.getChildAt(0).getLayoutParams()).weight, 0);
        assertEquals(1, ((LinearLayout.LayoutParams) card.getChildAt(2).getLayoutParams()).weight, 0);

        // The description is checked only after idling the main looper, once the map is ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The shop\n", map.getContentDescription().toString());

        map.performClick();
        assertEquals(List.of(new JSONArray("[{id: 'map'}]").toString()), metadata);
        Intent navigate = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // The geo URI repeats the point as its query, 51.5,-0.12 in both places.
        assertEquals("geo:51.5,-0.12?q=51.5,-0.12", navigate.getDataString());
    }

    @Test
    public void quickRepliesShowAsChipsAndATapSendsTheReply() throws Exception {
        ViewGroup replies = build("{type: 'quickReplies', replies: ["
                + "{type: 'button', title: 'Yes please', metadata: [{id: 'yes'}],"
                + " actions: [{type: 'publishText', text: 'Yes please'}]},"
                + "{type: 'button', title: 'No, thank you very much for asking', actions: [{type: 'publishText', text: 'No'}]}]}");

        assertTrue(replies instanceof QuickRepliesControl);
        // Quick replies set the container's page limit to 100 and turn off nested scrolling and
        // scrolling, in that order.
        assertEquals(List.of("page limit 100", "nested scrolling false", "scrollable false"), bubble);
        ViewGroup chips = (ViewGroup) replies.getChildAt(0);
        assertEquals(2, chips.getChildCount());
        Button yes = (Button) chips.getChildAt(0);
        Button no = (Button) chips.getChildAt(1);
        assertEquals("Yes please", yes.getText().toString());
        // Titles longer than the limit (25) are cut.
        assertEquals("No, thank you very muc...", no.getText().toString());
        // The description keeps the full title and the reply's position, 2 of 2.
        assertEquals("Quick reply 2 of 2: No, thank you very much for asking", no.getContentDescription().toString());

        // The tap publishes the text and calls the listener once, but sends no metadata because
        // this reply has none.
        no.performClick();
        assertEquals(List.of("brand-1: No"), screen.published);
        assertEquals(1, taps);
        assertEquals(List.of(), metadata);

        yes.performClick();
        assertEquals(List.of("brand-1: No", "brand-1: Yes please"), screen.published);
        assertEquals(List.of(new JSONArray("[{id: 'yes'}]").toString()), metadata);
        assertEquals(2, taps);
    }

    @Test
    public void aCarouselShowsOneCardAPageAndItsButtonsWork() throws Exception {
        ViewGroup carousel = build("{type: 'carousel', margin: 8, elements: ["
                + "{type: 'vertical', elements: [{type: 'text', text: 'Card 1'}]},"
                + "{type: 'vertical', elements: [{type: 'text', text: 'Card 2'},"
                + " {type: 'button', title: 'Pick', metadata: [{id: 'two'}], actions: [{type: 'publishText', text: 'Card 2'}]}]}]}");
        ViewPager pager = (ViewPager) carousel;
        assertEquals(2, pager.getAdapter().getCount());
        // The margin of 8 is in dp and converted by the display density; the 0.5 tolerance allows
        // rounding to whole pixels.
        assertEquals(8 * screen.getResources().getDisplayMetrics().density, pager.getPageMargin(), 0.5);

        // A ViewPager adds its pages only once attached and laid out, so it becomes the content
        // view and the looper is idled.
        screen.setContentView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getChildCount());
        assertTrue(pager.getHeight() > 0);
        View second = pager.getChildAt(1);
        // The second card's first child is its text, and index 2, past the separator, is its
        // button.
        assertEquals("Card 2", ((TextView) ((ViewGroup) second).getChildAt(0)).getText().toString());

        ((ViewGroup) second).getChildAt(2).performClick();
        assertEquals(List.of(new JSONArray("[{id: 'two'}]").toString()), metadata);
        assertEquals(List.of("brand-1: Card 2"), screen.published);
    }

    @Test
    public void contentOfAnUnknownTypeIsRefused() throws Exception {
        // An element of type video is refused, so build throws JSONException.
        assertThrows(JSONException.class,
                () -> build("{type: 'vertical', elements: [{type: 'video', url: 'https://video.example/1'}]}"));
    }
}
