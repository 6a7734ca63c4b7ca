/*
 * Location element built from JSON, holding a latitude and a longitude read from the "la" and "lo"
 * keys.
 */
package element;

import app.common.ConfigUtils;

import org.json.JSONException;
import org.json.JSONObject;

import model.BaseElement;
import visitor.ElementVisitor;

public class LocationElement extends BaseElement{

    private float latitude;
    private float longitude;

    public LocationElement(JSONObject json) throws JSONException {
        super(json);

        String lat = json.getString("la");
        String lon = json.getString("lo");

        // Both keys are required, so a missing one throws JSONException above; the text is
        // converted by ConfigUtils.toFloat with 0 passed as its second argument.
        latitude = ConfigUtils.toFloat(lat, 0);
        longitude = ConfigUtils.toFloat(lon, 0);
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + latitude + " : " + longitude + " \n";
    }
}
