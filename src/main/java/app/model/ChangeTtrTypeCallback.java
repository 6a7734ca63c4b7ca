package app.model;

import app.resources2.ResponseCallback;

/**
 * Told when the conversation's TTR type has changed (with the type), or why it has not.
 */
public interface ChangeTtrTypeCallback extends ResponseCallback<String, Exception> {
}
