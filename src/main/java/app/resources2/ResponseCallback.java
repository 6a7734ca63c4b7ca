package app.resources2;

public interface ResponseCallback<T, E> {
    void onSuccess(T result);

    void onError(E error);
}
