// Stand-in for the identity (sign-in) server's PIN API, at the paths of api.AuthenticationApi and
// api.PinApi: PIN set-up, the device's session check and the PIN login form. It keeps the PIN each
// device set up and issues an ssoid session cookie for a PIN it knows. As PinLoginPresenter sends
// them, the entered PIN comes as "sessionInfo", the page the login started on as "username" and
// the brand as "pin". A page URL with a "redirect" query asks for a redirect there after login:
// the form's first leg (redirectMethod POST) answers 302, and the GET leg gets the Location with
// the cookie.
package standin;

import com.squareup.moshi.Moshi;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class IdentityEndpoints {
    private final Map<String, String> pinsByDevice = new HashMap<>();

    public static void register(StandInServer server) {
        IdentityEndpoints identity = new IdentityEndpoints();
        server.on("POST", "/api/pin/authenticate", identity::setUpPin);
        server.on("POST", "/api/pin/session", identity::checkSession);
        server.on("POST", "/api/pin/login", identity::login);
    }

    private static Map<String, Object> json(RecordedRequest request) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> body = new Moshi.Builder().build().adapter(Map.class)
                .fromJson(request.getBody().readUtf8());
        return body;
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static MockResponse status(String status) {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"authenticationStatus\":\"" + status + "\"}");
    }

    private synchronized MockResponse setUpPin(RecordedRequest request) throws Exception {
        Map<String, Object> body = json(request);
        Object pin = body.get("sessionInfo");
        Object device = body.get("deviceId");
        if (device == null) {
            return status("UNRECOGNIZED_DEVICE");
        }
        if (!(pin instanceof String) || !((String) pin).matches("\\d{4,6}")) {
            return status("INPUT_VALIDATION_ERROR");
        }
        pinsByDevice.put((String) device, (String) pin);
        return status("OK");
    }

    private synchronized MockResponse checkSession(RecordedRequest request) throws Exception {
        return status(pinsByDevice.containsKey(json(request).get("deviceId")) ? "OK" : "INVALID_SESSION");
    }

    private synchronized MockResponse login(RecordedRequest request) throws Exception {
        Map<String, String> fields = form(request);
        String pin = fields.get("sessionInfo");
        if (pin == null || !pinsByDevice.containsValue(pin)) {
            return new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody("{\"errorCode\":{\"value\":\"INCORRECT_PIN\"}}");
        }
        HttpUrl page = fields.get("username") == null ? null : HttpUrl.parse(fields.get("username"));
        String redirect = page == null ? null : page.queryParameter("redirect");
        if (redirect != null && "POST".equals(fields.get("redirectMethod"))) {
            return new MockResponse().setResponseCode(302).setHeader("Location", request.getPath());
        }
        String cookie = "ssoid=" + UUID.randomUUID() + "; Path=/";
        if (redirect != null) {
            return new MockResponse().setResponseCode(302).setHeader("Location", redirect)
                    .setHeader("Set-Cookie", cookie);
        }
        return new MockResponse().setHeader("Set-Cookie", cookie)
                .setHeader("Content-Type", "application/json").setBody("{}");
    }
}
