/*
 * Button element of a structured message, built from JSON with a title and a style and dispatched
 * to visitors through accept.
 */
package element;

import org.json.JSONException;
import org.json.JSONObject;

import model.BaseElement;
import visitor.ElementVisitor;

public class ButtonElement extends BaseElement {

    private String title;
    private ButtonStyle style;

    public ButtonElement() {
        super("button");
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public ButtonStyle getButtonStyle() {
        return style;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + title + "\n";
    }

    public ButtonElement(JSONObject json) throws JSONException {
        super(json);

        // A missing title throws JSONException and a non-string one throws ClassCastException;
        // style is always set, using defaults when "style" is absent.
        title = (String) json.get("title");
        JSONObject styleJson = json.optJSONObject("style");
        style = new ButtonStyle(styleJson);
    }
}
