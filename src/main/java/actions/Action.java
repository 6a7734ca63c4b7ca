package actions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * One action of a structured content element, run when the element is tapped: "link" opens its
 * "uri", "navigate" opens a map at its "la" and "lo", and "publishText" sends its "text" into the
 * conversation of the container (the brand) it was bound to.
 */
public class Action {
    private final JSONObject json;
    private Context context;
    private String containerId;

    private Action(JSONObject json) {
        this.json = json;
    }

    public static Action fromJson(JSONObject json) {
        return new Action(json);
    }

    public Action bind(Context context, String containerId) {
        this.context = context;
        this.containerId = containerId;
        return this;
    }

    public void execute() {
        switch (json.optString("type")) {
            case "link":
                startView(Uri.parse(json.optString("uri")));
                break;
            case "navigate":
                String position = json.optString("la") + "," + json.optString("lo");
                startView(Uri.parse("geo:" + position + "?q=" + position));
                break;
            case "publishText":
                TextPublisher publisher = findPublisher(context);
                if (publisher != null) {
                    publisher.publishText(containerId, json.optString("text"));
                }
                break;
        }
    }

    private void startView(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The conversation screen that shows the element, found through the context it was built with.
     */
    private static TextPublisher findPublisher(Context context) {
        while (context != null && !(context instanceof TextPublisher)) {
            context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null;
        }
        return (TextPublisher) context;
    }
}
