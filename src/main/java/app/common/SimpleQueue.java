/*
 * First-in, first-out queue over a LinkedList, without synchronization.
 */
package app.common;

import java.util.LinkedList;

public class SimpleQueue<T>
{

    private final LinkedList<T> items = new LinkedList<T>();

    public void enqueue(T item)
    {
        items.add(item);
    }

    public T dequeue()
    {
        // poll returns null when the queue is empty.
        return items.poll();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
