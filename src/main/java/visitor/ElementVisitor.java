package visitor;

import containers.CarouselElement;
import containers.LayoutElement;
import containers.QuickRepliesElement;
import element.ButtonElement;
import element.ImageElement;
import element.LocationElement;
import element.TextElement;

/**
 * Visits the elements of a structured content tree; each element's accept calls the visit for its
 * own type.
 */
public interface ElementVisitor {
    void visit(ButtonElement element);

    void visit(TextElement element);

    void visit(ImageElement element);

    void visit(LocationElement element);

    void visit(QuickRepliesElement element);

    void visit(LayoutElement element);

    void visit(CarouselElement element);
}
