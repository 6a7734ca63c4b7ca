/*
 * Maps notification type codes to sport names through NotificationSportType.INSTANCE, passing the
 * application context on each lookup.
 */
package browser;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSportTypeTest {
    private static String sport(String type) {
        Context context = RuntimeEnvironment.getApplication();
        return NotificationSportType.INSTANCE.getSportTypeName(type, context);
    }

    @Test
    public void notificationTypesMapToTheirSport() {
        assertEquals("football", sport("N_KO"));
        assertEquals("football", sport("N_SC"));
        assertEquals("horse racing", sport("N_HNR"));
        assertEquals("tennis", sport("N_TF"));
        assertEquals("marketing", sport("N_MT"));
    }

    @Test
    public void unknownOrOtherwiseCasedTypesHaveNoSport() {
        // Matching is case-sensitive: lower-case n_ft gets the empty string, the same as the
        // unknown N_XX.
        assertEquals("", sport("n_ft"));
        assertEquals("", sport("N_XX"));
    }
}
