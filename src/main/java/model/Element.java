package model;

import visitor.ElementVisitor;

/**
 * One element of a structured content tree.
 */
public interface Element {
    void accept(ElementVisitor visitor);

    /**
     * Which of the element's corners are rounded where it meets the edge of its bubble.
     */
    void setBorders(boolean bottomLeft, boolean topLeft, boolean topRight, boolean bottomRight);
}
