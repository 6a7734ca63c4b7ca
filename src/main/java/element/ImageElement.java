/*
 * Image element built from JSON and dispatched to visitors through accept: the url is required and
 * throws JSONException when missing, while the caption defaults to an empty string.
 */
package element;

import org.json.JSONException;
import org.json.JSONObject;

import model.BaseElement;
import visitor.ElementVisitor;

public class ImageElement extends BaseElement {

    private String url;
    private String caption;

    public ImageElement(JSONObject json) throws JSONException {
        super(json);
        url = json.getString("url");
        caption = json.optString("caption");
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - Caption:" + caption + ", Url: " + url;
    }
}
