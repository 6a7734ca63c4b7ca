/*
 * Declares a Retrofit form POST to api/pin/login, with each map entry sent as one form field and
 * the raw reply body returned.
 */
package api;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The PIN login form.
 */
public interface PinApi {
    @FormUrlEncoded
    @POST("api/pin/login")
    Call<ResponseBody> submitPin(@FieldMap Map<String, Object> fields);
}
