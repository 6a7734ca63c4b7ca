/*
 * A layout container read from JSON: its direction comes from "type" and its children come from
 * "elements"; a visitor reaches it through accept.
 */
package containers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import model.BaseElement;
import parsing.QuickRepliesParser;
import visitor.ElementVisitor;

/**
 * A "vertical" or "horizontal" layout of the "elements" in it.
 */
public class LayoutElement extends BaseElement {
    private final boolean vertical;
    private final List<BaseElement> elements;

    public LayoutElement(JSONObject json) throws JSONException {
        super(json);
        // Only the exact string "vertical" counts as vertical, so "horizontal" or any other value
        // is horizontal; getString throws when "type" is missing.
        vertical = "vertical".equals(json.getString("type"));
        // A missing "elements" array throws JSONException and fails the constructor.
        elements = QuickRepliesParser.parseAll(json.getJSONArray("elements"));
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public boolean isVertical() {
        return vertical;
    }

    public List<BaseElement> getElements() {
        return elements;
    }
}
