/*
 * Handles the reply to the request for a screenshot upload URL and chains the actual upload. It
 * reads "url" from the reply's "data" object, sends the local image file there, and hands that
 * same "data" object to UploadCompleteCallback. UploadCompleteCallback reaches imgFile and
 * callback through this instance. The local file is deleted here when no URL is obtained; after a
 * successful hand-off, deleting it is left to UploadCompleteCallback.
 */
package so.plotline.insights.Network;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.FileDeleteTask;

public class ImageUploadCallback implements Callback<ResponseBody> {
    public final String imgFile;
    public final PlotlineCallback callback;

    public ImageUploadCallback(String imgFile, PlotlineCallback callback) {
        this.imgFile = imgFile;
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Retrofit gives a null body for an unsuccessful HTTP status. Neither this path nor the
        // other failure paths here notify the caller's callback.
        if (response.body() == null) {
            // Delete the file
            new FileDeleteTask(imgFile).execute();
            return;
        }
        try {
            String bodyInString = response.body().string();
            JSONObject jsonObject = new JSONObject(bodyInString);
            JSONObject responseObj = jsonObject.getJSONObject("data");

            PlotlineService apiService =
                    RetrofitClient.getPageClient().create(PlotlineService.class);
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), new File(imgFile));

            String signedUrl = responseObj.getString("url");
            Call<ResponseBody> uploadCall = apiService.uploadFile(signedUrl, requestBody);
            uploadCall.enqueue(new UploadCompleteCallback(ImageUploadCallback.this, responseObj));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // Delete the file
            new FileDeleteTask(imgFile).execute();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Delete the file
        new FileDeleteTask(imgFile).execute();
    }

}
