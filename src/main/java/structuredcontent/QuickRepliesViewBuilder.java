/*
 * Builds one quick-reply button for a ButtonElement and exposes it through getButton. Container
 * visits only log a warning, and text, image and location visits do nothing. A click runs the base
 * action flow and then notifies the QuickRepliesListener. The button's accessibility text is
 * filled from a format string with its position and the total count. Its background drawable is
 * restyled from the element's ButtonStyle.
 */
package structuredcontent;

import actions.Action;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import containers.CarouselElement;
import containers.LayoutElement;
import containers.QuickRepliesElement;

import element.ButtonElement;
import element.ButtonStyle;
import element.ImageElement;
import element.LocationElement;
import element.TextElement;

import listeners.QuickRepliesListener;

import logging.Logger;

import app.R;

import java.util.List;

import messaging.list.MetadataListener;

import model.ClickableElement;

public class QuickRepliesViewBuilder extends BaseViewBuilder {
    /**
     * Holds the button from the most recent ButtonElement visit; it is null until one has been
     * visited.
     */
    private View lastButton = null;
    private ViewGroup container;
    private int textLimit;
    private QuickRepliesListener listener;
    private int buttonIndex;
    private int buttonCount;

    public QuickRepliesViewBuilder(Context context, ViewGroup container, String containerId, MetadataListener actionHandler, QuickRepliesListener listener, int buttonIndex, int buttonCount, StructuredContentViewBuilder.ContainerCallback operations) {
        super(context, containerId,actionHandler,operations);
        this.container = container;
        this.listener = listener;
        // Maximum number of title characters shown, including the three-character ellipsis. It
        // must be at least 3 for the truncation below to work.
        this.textLimit = context.getResources().getInteger(R.integer.lp_quick_replies_button_text_limit);
        this.buttonIndex = buttonIndex;
        this.buttonCount = buttonCount;
    }

    @Override
    public void visit(ButtonElement element) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Button button = (Button) inflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_quick_reply_button, container, false);
        String titleText = element.getTitle();
        // With a limit of 20, a 25-character title keeps its first 17 characters and gains "...",
        // giving exactly 20. A title of 20 characters or fewer is unchanged.
        if (titleText.length() > textLimit) {
            titleText = titleText.substring(0,textLimit - 3) + "...";
        }
        button.setText(titleText);
        applyTextStyle(button, element.getButtonStyle());
        setClickAction(element, button);

        // Uses the full, untruncated title. The button ends up with the builder's whole
        // accumulated description, which matches its own text only on the first call.
        button.setContentDescription(appendContentDescription(button, context.getString(R.string.lp_accessibility_sc_button), element.getTitle()));
        lastButton = button;
    }

    @Override
    public void visit(QuickRepliesElement element) {
        Logger.warn("QuickRepliesViewBuilderVisitor","visit(QuickRepliesElement): not implemented in this class");
    }

    @Override
    public void visit(LayoutElement element) {
        Logger.warn("QuickRepliesViewBuilderVisitor","visit(LayoutElement): not implemented in this class");
    }

    @Override
    public void visit(CarouselElement element) {
        Logger.warn("QuickRepliesViewBuilderVisitor","visit(CarouselElement): not implemented in this class");
    }

    @Override
    protected void performActions(List<Action> actions, ClickableElement element) {
        super.performActions(actions, element);

        // The base call above handles the payload and actions even when listener is null; only the
        // logging and the notification depend on it.
        if (listener != null) {
            try {
                // The cast throws ClassCastException for an element that is not a button. It is
                // caught so that onButtonClicked still runs.
                Logger.info("QuickRepliesControl", "QuickReplies: Button '" + ((ButtonElement) element).getTitle() + "' was clicked");
            }
            catch (Exception e) {
                Logger.warn("QuickRepliesViewBuilderVisitor","activateActions: QuickReplies element is not a button. Cannot log");
            }
            listener.onButtonClicked();
        }
    }

    @Override
    protected String appendContentDescription(View view, String contentTitle, String contentDescription) {

        // contentTitle is ignored. The format receives buttonIndex, buttonCount and the title,
        // with a null title becoming an empty string.
        String contentDesc = String.format(context.getResources().getString(R.string.lpmessaging_ui_quick_replies_button_content_description), buttonIndex, buttonCount, contentDescription != null ? contentDescription : "");

        view.setContentDescription(contentDesc);
        this.contentDescription.append(contentDesc);

        return this.contentDescription.toString();
    }

    @Override
    protected void applyTextStyle(TextView textView, ButtonStyle style) {
        super.applyTextStyle(textView, style);

        int borderWidthPx = (int) context.getResources().getDimension(R.dimen.lpui_quick_reply_button_border_width);

        // The inflated background must be a GradientDrawable or this cast throws. mutate gives
        // this button its own drawable state, so recolouring does not spread to other views
        // sharing the same resource.
        GradientDrawable background = (GradientDrawable) textView.getBackground();
        background.mutate();
        background.setColor(style.getBackgroundColor());
        // Stroke and corner radius change only when the style provides them; otherwise the
        // layout's defaults remain.
        if (style.getBorderColor() != null) {
            background.setStroke(borderWidthPx, style.getBorderColor());
        }
        if (style.getBorderRadius() != null) {
            background.setCornerRadius(style.getBorderRadius());
        }

        textView.setBackground(background);
    }

    public View getButton() {
        return lastButton;
    }

    @Override
    public void visit(TextElement element) {

    }

    @Override
    public void visit(ImageElement element) {

    }

    @Override
    public void visit(LocationElement element) {

    }
}
