/*
 * Parses an element's optional style object into typed values. Each key is read on its own, so one
 * missing or bad entry leaves only that field at its default. Colors go through Color.parseColor,
 * so "#FF0000" or a named color such as "red" is accepted and anything else falls back.
 */
package element;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the styling of an element.
 */
public class ButtonStyle {

    boolean bold = false;
    boolean italic = false;
    Integer color = null;
    Integer borderColor;
    Integer borderRadius;
    Size size;
    int backgroundColor;


    /**
     * A null object keeps every default from reset: not bold or italic, no color or border,
     * background -1 and small size.
     */
    public ButtonStyle(JSONObject json) {
        reset();

        if(json != null) {
            bold = json.optBoolean("bold", false);
            italic = json.optBoolean("italic", false);

            try {
                String col = json.getString("color");
                color = Color.parseColor(col);
            }
            catch (IllegalArgumentException |JSONException e){
                // ignored
            }

            try {
                String col = json.getString("background-color");
                backgroundColor = Color.parseColor(col);
            }
            catch (IllegalArgumentException |JSONException e){
                backgroundColor = -1;
            }

            try {
                String borderColorStr = json.getString("border-color");
                borderColor = Color.parseColor(borderColorStr);
            }
            catch(IllegalArgumentException |JSONException e) {
                //ignore
            }
            try{
                // A missing or non-numeric radius leaves it null; org.json's getInt also accepts
                // numeric strings such as "8".
                borderRadius = json.getInt("border-radius");
            } catch (JSONException e) {
                //ignore
            }
            try {
                String sizeStr = json.getString("size");
                // Matching ignores case, so "LARGE" becomes large; an unknown name falls back to
                // small.
                size = Size.valueOf(sizeStr.toLowerCase());
            }
            catch (IllegalArgumentException |JSONException e){
                size = Size.small;
            }
        }
    }

    public int getBackgroundColor() { return backgroundColor; }

    public Integer getBorderColor() { return borderColor; }

    public Integer getBorderRadius() { return borderRadius; }

    public Size getSize() { return size; }

    public Integer getColor() { return color; }

    public boolean isBold() { return bold; }

    public boolean isItalic() { return italic; }

    public enum Size {
        small,
        medium,
        large
    }


    protected void reset() {
        bold = false;
        italic = false;
        backgroundColor = -1;
        borderColor = null;
        size = Size.small;
        borderRadius = null;
    }
}
