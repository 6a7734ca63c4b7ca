/*
 * A request's outcome: a result of type T, or an error of type E.
 */
package app.resources2;

public interface ResponseCallback<T, E extends Throwable> {
    void onSuccess(T result);

    void onError(E error);
}
