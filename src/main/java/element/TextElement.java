/*
 * Text element built from JSON: "text" is required and throws JSONException when missing, and the
 * optional "style" object is parsed by the same ButtonStyle that buttons use, giving defaults when
 * absent.
 */
package element;

import org.json.JSONException;
import org.json.JSONObject;

import model.BaseElement;
import visitor.ElementVisitor;

public class TextElement extends BaseElement {

    private String text;
    private ButtonStyle style;

    public TextElement(JSONObject json) throws JSONException {
        super(json);
        text = json.getString("text");
        JSONObject styleJson = json.optJSONObject("style");
        style = new ButtonStyle(styleJson);
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public ButtonStyle getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + text + "\n";
    }
}
