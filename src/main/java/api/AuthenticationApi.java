/*
 * Declares two Retrofit POSTs, each sending a PinHashData as the converted request body and
 * reading back AuthenticationDetails.
 */
package api;

import com.dalribex.login.model.AuthenticationDetails;
import com.dalribex.login.model.PinHashData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The PIN server's set-up and session checks.
 */
public interface AuthenticationApi {
    @POST("api/pin/authenticate")
    Call<AuthenticationDetails> authenticate(@Body PinHashData data);

    @POST("api/pin/session")
    Call<AuthenticationDetails> checkSession(@Body PinHashData data);
}
