/*
 * Declares one Retrofit GET to api/authorize, resolved against the base URL of the Retrofit
 * instance that creates this interface.
 */
package api;

import com.dalribex.evdedex.model.EvdeDexResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

/**
 * The identity server's authorization, which hands the messaging login its code.
 */
public interface AuthService {
    /**
     * Each argument is sent as the named query parameter and the cookie string as the Cookie
     * header. Retrofit leaves out a query or header whose argument is null, and the configured
     * converter turns the reply into EvdeDexResponse.
     */
    @GET("api/authorize")
    Call<EvdeDexResponse> authorize(@Header("Cookie") String cookieHeader,
                                    @Query("client_id") String clientId,
                                    @Query("redirect_uri") String redirectUri,
                                    @Query("response_type") String responseType,
                                    @Query("response_encoding") String responseEncoding,
                                    @Query("client_site") String clientSite,
                                    @Query("jurisdiction") String jurisdiction,
                                    @Query("locale") String locale);
}
