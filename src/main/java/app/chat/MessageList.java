/*
 * Collects SessionConfig entries in insertion order and prints them through the list's own
 * toString.
 */
package app.chat;

import java.util.ArrayList;

import app.requests.SessionConfig;

/**
 * Container for a list of messages.
 */

public class MessageList
{
    private ArrayList<SessionConfig> items = new ArrayList<>();

    public void add(SessionConfig message)
    {
        items.add(message);
    }

    /**
     * Returns the live list, so a caller's changes alter this container.
     */
    public ArrayList<SessionConfig> getItems()
    {
        return items;
    }

    @Override
    public String toString()
    {
        return items.toString();
    }
}
