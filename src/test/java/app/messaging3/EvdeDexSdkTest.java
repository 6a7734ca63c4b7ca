/*
 * Exercises the EvdeDexSdk entry points against the server whose URL StandInServer.start()
 * returns, set as the ServerUrls.SETTING system property before each test. Three callback objects
 * all append to one heard list, and waitFor polls that list while draining the main looper, so
 * answers posted from other threads appear in arrival order. Each test starts from a shut-down
 * core, so initialization left by an earlier test does not carry over.
 */
package app.messaging3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.callback.ResultListener;
import app.resources2.AuthInfo;
import app.resources2.ResponseCallback;
import core.LivePersonCore;
import listeners.SdkCallback;
import modules.ServerUrls;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sdkapi.InitLivePersonProperties;
import sdkapi.MonitoringSettings;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EvdeDexSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    private final ResultListener listener = new ResultListener() {
        @Override
        public void onError(Exception e) {
            heard.add("error");
        }

        @Override
        public void onComplete() {
            heard.add("complete");
        }
    };

    private final ResponseCallback<Void, Exception> upload = new ResponseCallback<Void, Exception>() {
        @Override
        public void onSuccess(Void result) {
            heard.add("uploaded");
        }

        @Override
        public void onError(Exception error) {
            heard.add("refused");
        }
    };

    private final SdkCallback sdkCallback = new SdkCallback() {
        @Override
        public void onSuccess() {
            heard.add("success");
        }

        @Override
        public void onFailure() {
            heard.add("failure");
        }
    };

    @Before
    public void shutDown() throws Exception {
        System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        LivePersonCore.getInstance().shutDown();
    }

    private void waitFor(int count) throws InterruptedException {
        // Gives up after 300 rounds of 10 ms, about three seconds, without failing; the assertions
        // that follow catch a shortfall.
        for (int i = 0; i < 300 && heard.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AuthInfo signedIn(String ssoid) throws Exception {
        // Calls the server's authorize endpoint as the session holding this ssoid cookie and wraps
        // the token from the JSON reply in an AUTH AuthInfo.
        Request authorize = new Request.Builder().url(StandInServer.start().url()
                + "/api/authorize?client_id=app&response_type=code").header("Cookie", "ssoid=" + ssoid).build();
        try (Response response = new OkHttpClient().newCall(authorize).execute()) {
            AuthInfo authInfo = new AuthInfo(AuthInfo.AuthType.AUTH);
            authInfo.setAuthKey(new JSONObject(response.body().string()).getString("token"));
            return authInfo;
        }
    }

    @Test
    public void initializeChecksItsPropertiesAndOnlyThenRegistersAndUploads() throws Exception {
        // An empty first property, then a MonitoringSettings with an empty value: each is answered
        // with onError.
        EvdeDexSdk.initialize(context, new InitLivePersonProperties("", "app", null, listener));
        EvdeDexSdk.initialize(context, new InitLivePersonProperties("brand", "app", new MonitoringSettings(""), listener));
        AuthInfo customer = signedIn("web-8");
        // Uploading before a successful initialize gets no answer at all: waitFor(3) runs out its
        // rounds and heard still holds only the two errors.
        EvdeDexSdk.uploadData("favourite", "football", "profile", customer, upload);
        waitFor(3);
        assertEquals(List.of("error", "error"), heard);
        assertFalse(LivePersonCore.getInstance().isInitialized());

        EvdeDexSdk.initialize(context, new InitLivePersonProperties("brand", "app", new MonitoringSettings("install"), listener));
        // Read without waiting, so the valid initialize must already have called onComplete before
        // returning.
        assertEquals("complete", heard.get(2));
        EvdeDexSdk.uploadData("favourite", "football", "profile", customer, upload);
        waitFor(4);
        // An UN_AUTH identity is refused where the signed-in customer's upload succeeds;
        // subList(3, 5) skips the two errors and the complete.
        EvdeDexSdk.uploadData("favourite", "tennis", "profile", new AuthInfo(AuthInfo.AuthType.UN_AUTH), upload);
        waitFor(5);
        assertEquals(List.of("uploaded", "refused"), heard.subList(3, 5));
    }

    @Test
    public void initializeWithCallbackAnswersLaterOnTheCallersThreadAndNeedsPlayServices() throws Exception {
        // Nothing is heard right after the call, so the answer is delivered later through the main
        // looper.
        EvdeDexSdk.initializeWithCallback(context, "brand", "app", sdkCallback);
        assertTrue(heard.isEmpty());
        waitFor(1);
        // Without a package of the Play services name the first attempt fails; installing one in
        // the shadow package manager lets the second succeed.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        EvdeDexSdk.initializeWithCallback(context, "brand", "app", sdkCallback);
        waitFor(2);
        assertEquals(List.of("failure", "success"), heard);
    }
}
