package mvp;

public final class MvpInjector {
    /**
     * Gives the view its presenter; the presenter is attached to the view when the view is.
     */
    public static <V, P extends MvpPresenter<V>> void inject(MvpFragment<V, P> view, P presenter) {
        view.presenter = presenter;
    }
}
