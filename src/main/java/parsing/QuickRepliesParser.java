/*
 * Maps each JSON object to an element class by its "type" string, and each element's constructor
 * reads the rest of the object. parseAll applies parse to every array entry in order, so one bad
 * entry fails the whole array.
 */
package parsing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import containers.CarouselElement;
import containers.LayoutElement;
import containers.QuickRepliesElement;
import element.ButtonElement;
import element.ImageElement;
import element.LocationElement;
import element.TextElement;
import model.BaseElement;

/**
 * Reads an agent's structured content or quick replies JSON into its element tree, by each
 * element's "type".
 */
public class QuickRepliesParser {
    public static BaseElement parse(JSONObject json) throws JSONException {
        // getString throws JSONException when "type" is missing, so an untyped object fails here
        // instead of reaching the default case.
        String type = json.getString("type");
        switch (type) {
            // Both layout directions share LayoutElement, which receives the whole object, type
            // included.
            case "vertical":
            case "horizontal":
                return new LayoutElement(json);
            case "carousel":
                return new CarouselElement(json);
            case "quickReplies":
                return new QuickRepliesElement(json);
            case "button":
                return new ButtonElement(json);
            case "text":
                return new TextElement(json);
            case "image":
                return new ImageElement(json);
            case "map":
                return new LocationElement(json);
            default:
                throw new JSONException("Unknown structured content type: " + type);
        }
    }

    public static List<BaseElement> parseAll(JSONArray json) throws JSONException {
        List<BaseElement> elements = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject throws if an entry is not an object.
            elements.add(parse(json.getJSONObject(i)));
        }
        return elements;
    }
}
