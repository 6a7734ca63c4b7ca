/*
 * Shared base for the element visitors that build structured-content views. It keeps the context,
 * container id, metadata listener and container callback that every builder needs. Clicks go
 * through setClickAction to performActions, which first hands the element's payload to the
 * listener and then runs the element's actions. Each call to appendContentDescription adds to one
 * StringBuilder owned by the instance, so accessibility text accumulates over all the elements one
 * builder visits.
 */
package structuredcontent;

import actions.Action;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import element.ButtonStyle;

import app.R;

import java.util.List;

import org.json.JSONArray;

import messaging.list.MetadataListener;

import model.ClickableElement;

import visitor.ElementVisitor;

/**
 * Provides common properties and implementations for use in the inherited builders.
 * The 'visit' functions are left to the subclasses.
 */
public abstract class BaseViewBuilder implements ElementVisitor {
    protected Context context;
    protected String containerId;
    protected MetadataListener actionHandler;
    protected StructuredContentViewBuilder.ContainerCallback operations;
    protected StringBuilder contentDescription;

    public BaseViewBuilder(Context context, String containerId, MetadataListener actionHandler, StructuredContentViewBuilder.ContainerCallback operations) {
        this.context = context;
        this.actionHandler = actionHandler;
        this.containerId = containerId;
        this.contentDescription = new StringBuilder();

        // Only operations is checked. context and actionHandler are accepted unchecked and are
        // used directly by later calls.
        if (operations == null) {
            throw new IllegalArgumentException("StructuredContentContainerOperations cannot be null");
        }

        this.operations = operations;
    }

    /**
     * Pass the element's payload to the action handler and perform the actions stored in the given list
     * @param actions - The actions to invoke by order
     * @param element - The element from which the actions are invoked
     */
    protected void performActions(final List<Action> actions, ClickableElement element) {
        // The payload goes out before any action runs. actionHandler must be non-null whenever the
        // element carries a payload.
        JSONArray payload = element.getPayload();
        if (payload != null) {
            actionHandler.onMetadata(payload);
        }

        // Actions run in list order, each bound to this context and container id just before it
        // executes.
        for (Action action : actions) {
            action.bind(context, containerId).execute();
        }
    }

    /**
     * applyDimension multiplies by the display density and the cast drops the fraction. For
     * example, 5 dp at density 1.5 gives 7.5, which is returned as 7.
     */
    protected int dpToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()
        );
    }

    protected String appendContentDescription(View view, String contentTitle, String contentDescription) {
        // For title "Text" and a null description this yields "Text, , ". The view gets only its
        // own piece, while the returned string holds everything appended so far.
        String contentDesc = contentTitle + ", " + (contentDescription != null ? contentDescription : "") + ", ";

        view.setContentDescription(contentDesc);
        this.contentDescription.append(contentDesc);

        return this.contentDescription.toString();
    }

    protected void setClickAction(final ClickableElement element, View view) {
        final List<Action> actions = element.getActions();
        // With a null action list no listener is installed, so clicks on the view run nothing
        // through this path.
        if(actions != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActions(actions, element);
                }
            });
        }
    }

    protected void applyTextStyle(TextView textView, ButtonStyle style) {
        if(style.getColor() != null) {
            textView.setTextColor(style.getColor());
        }

        // Passing the current typeface keeps its family and changes only the style.
        int typeface = Typeface.NORMAL;
        if (style.isBold() && style.isItalic()) {
            typeface = Typeface.BOLD_ITALIC;
        }
        else if (style.isBold()) {
            typeface = Typeface.BOLD;
        }
        else if (style.isItalic()) {
            typeface = Typeface.ITALIC;
        }
        textView.setTypeface(textView.getTypeface(), typeface);

        // Any size other than medium or large keeps the regular size.
        int textSize = R.dimen.regular_text_size;
        switch (style.getSize()) {
            case medium:
                textSize = R.dimen.large_text_size;
                break;
            case large:
                textSize = R.dimen.xlarge_text_size;
        }

        // getDimension already returns pixels, so the size is applied as PX to avoid scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(textSize));
    }
}
