/*
 * Builds the common part of a structured content element: the JSON constructor reads the type,
 * accessibility text, metadata and actions, and the getters hand them to tap handling through
 * ClickableElement. The four public corner flags are written by setBorders. The constructor that
 * takes a type string leaves everything else null.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import actions.Action;

/**
 * What every structured content element reads from its JSON: its "type", the "accessibility"
 * text, the "actions" a tap runs and the "metadata" a tap sends. An element without "actions"
 * takes no taps.
 */
public abstract class BaseElement implements Element, ClickableElement {
    public boolean bottomLeft;
    public boolean topLeft;
    public boolean topRight;
    public boolean bottomRight;

    private final String type;
    private String accessibility;
    private List<Action> actions;
    private JSONArray payload;

    public BaseElement(String type) {
        this.type = type;
    }

    public BaseElement(JSONObject json) throws JSONException {
        // getString throws JSONException when "type" is missing, so the element fails to build;
        // the other keys are optional.
        type = json.getString("type");
        // The null default keeps a missing text null rather than an empty string.
        accessibility = json.optString("accessibility", null);
        payload = json.optJSONArray("metadata");
        JSONArray actionsJson = json.optJSONArray("actions");
        // A missing "actions" key leaves the list null, while an empty array gives an empty list,
        // so getActions callers must check for null.
        if (actionsJson != null) {
            actions = new ArrayList<>();
            for (int i = 0; i < actionsJson.length(); i++) {
                // Actions keep their JSON order; any entry that is not an object makes
                // getJSONObject throw and the whole element fails to build.
                actions.add(Action.fromJson(actionsJson.getJSONObject(i)));
            }
        }
    }

    public String getAccessibility() {
        return accessibility;
    }

    @Override
    public List<Action> getActions() {
        return actions;
    }

    @Override
    public JSONArray getPayload() {
        return payload;
    }

    @Override
    public void setBorders(boolean bottomLeft, boolean topLeft, boolean topRight, boolean bottomRight) {
        this.bottomLeft = bottomLeft;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
    }
}
