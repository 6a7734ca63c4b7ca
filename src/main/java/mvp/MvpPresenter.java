package mvp;

/**
 * A presenter that reports to its view while the view is attached.
 */
public abstract class MvpPresenter<V> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }

    public boolean isViewDetached() {
        return view == null;
    }
}
