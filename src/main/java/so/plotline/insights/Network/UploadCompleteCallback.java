/*
 * Finishes the screenshot upload started by ImageUploadCallback, deleting the local image first in
 * both onResponse and onFailure. A non-success status is then logged, for example as "Error in
 * Screenshot Image Upload: HTTP 403", and the caller is not notified. Only a successful upload
 * passes the stored "data" object, which holds the upload "url", to the caller's callback.
 */
package so.plotline.insights.Network;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Tasks.FileDeleteTask;

public class UploadCompleteCallback implements Callback<ResponseBody> {
    public final JSONObject json;
    public final ImageUploadCallback imageUploadCallback;

    public UploadCompleteCallback(ImageUploadCallback imageUploadCallback, JSONObject json) {
        this.imageUploadCallback = imageUploadCallback;
        this.json = json;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Delete the file
        new FileDeleteTask(imageUploadCallback.imgFile).execute();

        if (!response.isSuccessful()) {
            PlotlineApi.logError("Screenshot Image Upload", "HTTP " + response.code());
            return;
        }
        imageUploadCallback.callback.onSuccess(json);
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Delete the file
        new FileDeleteTask(imageUploadCallback.imgFile).execute();

        PlotlineApi.logError("Screenshot Image Upload", t.toString());
    }
}
