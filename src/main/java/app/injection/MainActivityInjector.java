/*
 * Lets a component set the dependencies of a MainActivity in one call.
 */
package app.injection;

import com.dalribex.ui.MainActivity;

public interface MainActivityInjector {
    void injectMainActivity(MainActivity activity);
}
