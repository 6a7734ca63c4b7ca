/*
 * A carousel container read from JSON, holding an optional "margin" and the required "elements"
 * children parsed by QuickRepliesParser; a visitor reaches it through accept.
 */
package containers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import model.BaseElement;
import parsing.QuickRepliesParser;
import visitor.ElementVisitor;

/**
 * Cards shown one page each, side by side, with a "margin" (dp) between them.
 */
public class CarouselElement extends BaseElement {
    private final int margin;
    private final List<BaseElement> elements;

    public CarouselElement(JSONObject json) throws JSONException {
        super(json);
        // optInt gives 0 when "margin" is missing or is not a number.
        margin = json.optInt("margin");
        // getJSONArray throws JSONException when "elements" is missing, so the constructor fails
        // instead of building an empty carousel.
        elements = QuickRepliesParser.parseAll(json.getJSONArray("elements"));
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public int getMargin() {
        return margin;
    }

    public List<BaseElement> getElements() {
        return elements;
    }
}
