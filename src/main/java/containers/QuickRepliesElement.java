package containers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import model.BaseElement;
import parsing.QuickRepliesParser;
import visitor.ElementVisitor;

/**
 * The agent's quick replies: the "replies" buttons the consumer can tap instead of typing.
 */
public class QuickRepliesElement extends BaseElement {
    private final List<BaseElement> replies;

    public QuickRepliesElement(JSONObject json) throws JSONException {
        super(json);
        replies = QuickRepliesParser.parseAll(json.getJSONArray("replies"));
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    public List<BaseElement> getReplies() {
        return replies;
    }
}
