/*
 * Keeps two cached Retrofit instances for the sdk's current endpoint, one with 10-second timeouts
 * for API calls and one with 60-second timeouts for page uploads. Each getter rebuilds its
 * instance when the stored base URL stops matching, so a changed endpoint applies on the next
 * call. Both send plain string bodies and run callbacks on the main looper.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class RetrofitClient {
    public static Retrofit retrofit = null;
    public static Retrofit pageRetrofit = null;

    // api calls use short timeouts, page uploads carry screenshots and get longer ones
    public static Retrofit getClient() {
        // A missing client or a base URL that no longer matches the endpoint triggers a rebuild.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(getBaseUrl())) {
            retrofit = build(10);
        }
        return retrofit;
    }

    public static Retrofit getPageClient() {
        if (pageRetrofit == null || !pageRetrofit.baseUrl().toString().equals(getBaseUrl())) {
            pageRetrofit = build(60);
        }
        return pageRetrofit;
    }

    public static String getBaseUrl() {
        String endpoint = Plotline.getInstance().getEndpoint();
        // Retrofit rejects a base URL whose path lacks a trailing slash, so one is added to an
        // endpoint without it.
        return endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

    /**
     * One value sets the connect, read and write timeouts alike.
     */
    public static Retrofit build(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // callbacks run on the main thread, where the views they show are made
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }
}
