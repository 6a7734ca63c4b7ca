package model;

import java.util.List;

import org.json.JSONArray;

import actions.Action;

/**
 * An element that a tap acts on: its metadata goes to the server, then its actions run.
 */
public interface ClickableElement {
    JSONArray getPayload();

    List<Action> getActions();
}
