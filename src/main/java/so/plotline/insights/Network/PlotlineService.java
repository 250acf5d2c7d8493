/*
 * Retrofit declaration of the sdk's HTTP endpoints, relative to the base URL RetrofitClient
 * builds. Every sdk call is a POST with a string body and the same seven headers: api key, user
 * id, locale, app version, OS version, device model and test-user flag. uploadFile is the
 * exception, a PUT of raw bytes to an absolute address with none of those headers.
 */
package so.plotline.insights.Network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface PlotlineService {
    /**
     * The scalars converter sends each String body as it is, so callers pass JSON already
     * serialized to text.
     */
    @POST("v1/sdk/init")
    Call<ResponseBody> init(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    /**
     * The capture test finds single tracked events here, with eventName in the body.
     */
    @POST("v1/sdk/event")
    Call<ResponseBody> trackEvent(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    /**
     * The web view test sees newly identified attribute names arrive here.
     */
    @POST("v1/sdk/attributes")
    Call<ResponseBody> setAttributes(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    @POST("v1/sdk/response")
    Call<ResponseBody> sendResponse(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    /**
     * Only this call carries the test user's token; the capture test shows its body holds
     * clientPageId.
     */
    @POST("v1/sdk/page/upload-url")
    Call<ResponseBody> getScreenshotUploadUrl(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Header("x-test-user-token") String testUserToken, @Body String body);

    /**
     * Receives the page image address, page width and element list, as the capture test reads them
     * back.
     */
    @POST("v1/sdk/page")
    Call<ResponseBody> registerPage(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    @POST("v1/sdk/campaigns")
    Call<ResponseBody> getEligibleCampaigns(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    @POST("v1/sdk/campaign-event")
    Call<ResponseBody> sendCampaignEvent(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    @POST("v1/sdk/events")
    Call<ResponseBody> sendEvents(@Header("x-api-key") String apiKey, @Header("x-user-id") String userId, @Header("x-locale") String locale, @Header("x-app-version") String appVersion, @Header("x-os-version") String osVersion, @Header("x-device-model") String deviceModel, @Header("x-is-test-user") String isTestUser, @Body String body);

    @PUT
    Call<ResponseBody> uploadFile(@Url String url, @Body RequestBody file);
}
