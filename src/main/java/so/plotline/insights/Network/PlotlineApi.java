/*
 * Sends the SDK's requests to the backend through Retrofit, one static method per endpoint. Each
 * request method builds a JSON body, reads the API key, user id, locale, app version, OS version,
 * device model and test-user header from the Plotline singleton, and enqueues the call
 * asynchronously. Most calls ignore their reply. The exceptions are initialize, which hands the
 * result to InitTask; fetchEligibleCampaigns, which passes it to the caller's callback;
 * sendFlowEvent, which loads the returned next flow into the flow store; and uploadScreenshot,
 * which chains ImageUploadCallback. Screenshot and page calls use the page client and the rest use
 * the default client.
 */
package so.plotline.insights.Network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.Database.InitTask;
import so.plotline.insights.Helpers.EventLogger;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AttributesLoadTask;

public class PlotlineApi {

    /* Common methods */
    public static void logError(String endpoint, String errorString) {
        // Logs at error level under the "Plotline" tag. For example, logError("Init API",
        // "timeout") prints "Error in Init API: timeout".
        Log.e("Plotline", "Error in " + endpoint + ": " + errorString);
    }


    /* APIs */
    public static void initialize(PlotlineCallback plotlineCallback) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jsonObject = new JSONObject();
        // A previously stored init response, when there is one, is sent back as "oldResponseBody";
        // otherwise the body is an empty JSON object. A failed put is only printed, and the
        // request is still sent.
        String oldResponseBody = InitTask.getOldResponseBody();
        if (oldResponseBody != null) {
            try {jsonObject.put("oldResponseBody", oldResponseBody);} catch (JSONException e) {e.printStackTrace();}
        }

        Call<ResponseBody> call = apiService.init(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A null body means an unsuccessful status. The error body is logged and
                    // InitTask is not started, so plotlineCallback is never reached on this path.
                    if (response.body() == null) {
                        if (response.errorBody() != null) {
                            logError("Init API", response.errorBody().string());
                        }
                        return;
                    }

                    // string() reads and consumes the body, so it is read once into a local.
                    String bodyInString = response.body().string();
                    JSONObject jsonObject = new JSONObject(bodyInString);
                    // InitTask gets the old stored body, the new parsed response and the caller's
                    // callback. It runs on AsyncTask's shared thread pool rather than the serial
                    // default executor.
                    new InitTask(oldResponseBody, jsonObject, plotlineCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (IOException | JSONException e) {
                    logError("Init API", e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are only logged; plotlineCallback is not called.
                if (t != null) {
                    logError("Init API", t.toString());
                }
            }
        });
    }

    public static void trackEvent(String eventName, List<String> keys, String activityName, List<String> eventElementIds) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("eventName", eventName);
            // Each optional part is added only when it is non-null. A null keys list leaves out
            // "propertyKeys", while an empty list sends an empty array. eventElementIds goes out
            // under "androidIds".
            if (keys != null) {
                JSONArray keysArray = new JSONArray();
                for (String key : keys) {
                    keysArray.put(key);
                }
                jsonObject.put("propertyKeys", keysArray);
            }
            if (activityName != null) {
                jsonObject.put("activityName", activityName);
            }
            if (eventElementIds != null) {
                JSONArray androidIdsArray = new JSONArray();
                for (String adrId : eventElementIds) {
                    androidIdsArray.put(adrId);
                }
                jsonObject.put("androidIds", androidIdsArray);
            }
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.trackEvent(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());

        // The reply and any failure are ignored, so an event that fails to send is dropped here.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    public static void sendUserAttributes(JSONArray attributes) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            // The attribute array is sent as-is under "attributes", and the outcome of the call is
            // ignored.
            jsonObject.put("attributes", attributes);
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.setAttributes(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    public static void sendSurveyAnswer(String surveyId, String questionId, JSONArray answerList, Boolean isCompleted) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            // surveyId goes out under the key "studyId", next to the question id, the answer array
            // and the completion flag. The reply is ignored.
            jsonObject.put("studyId", surveyId);
            jsonObject.put("questionId", questionId);
            jsonObject.put("answer", answerList);
            jsonObject.put("isCompleted", isCompleted);
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.sendResponse(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    /**
     * First screenshot step: asks the page service for an upload location for pageId with
     * operation "putObject". ImageUploadCallback then uploads imgFile, and callback hears back
     * only after that upload succeeds.
     */
    public static void uploadScreenshot(String pageId, final String imgFile, PlotlineCallback callback) {
        PlotlineService apiService = RetrofitClient.getPageClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("clientPageId", pageId);
            jobj.put("operation", "putObject");
        } catch (JSONException e) {e.printStackTrace();}

        // Unlike the other calls, this one also sends the test-user token.
        Call<ResponseBody> call = apiService.getScreenshotUploadUrl(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), plotline.getTestUserToken(), jobj.toString());

        call.enqueue(new ImageUploadCallback(imgFile, callback));
    }

    public static void registerPage(String uri, String pageId, int imageHeight, int imageWidth, JSONArray elements, String orientation) {
        PlotlineService apiService = RetrofitClient.getPageClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        // The page's image reference, height, width, element array and orientation are sent under
        // the given page id. Only failures are logged, at debug level, and the success reply is
        // ignored.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("clientPageId", pageId);
            jobj.put("pageImage", uri);
            jobj.put("pageHeight", imageHeight);
            jobj.put("pageWidth", imageWidth);
            jobj.put("pageElements", elements);
            jobj.put("pageOrientation", orientation);
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.registerPage(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jobj.toString());

        call.enqueue(new Callback<ResponseBody>() {
                         @Override
                         public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

                         @Override
                         public void onFailure(Call<ResponseBody> call, Throwable t) {
                             Log.d("Plotline", "Error in Page Register" + t.toString());
                         }
                     }
        );
    }



    /* Screen event Apis */
    public static void fetchEligibleCampaigns(List<Campaign> eligibleCampaigns, String triggerEvent, JSONObject properties, final PlotlineCallback plotlineCallback) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        // Attribute names needed by all eligible campaigns are merged into a set so each is loaded
        // once. For example, campaigns needing ["plan", "city"] and ["city"] load two names.
        Set<String> userAttributesSet = new HashSet<>();
        for (Campaign campaign : eligibleCampaigns) {
            userAttributesSet.addAll(campaign.userAttributes);
        }
        // The request is built only after AttributesLoadTask delivers the stored entities, so
        // everything below runs in its callback, not in this method.
        new AttributesLoadTask(new ArrayList<>(userAttributesSet), attrEntities -> {
            JSONObject jsonObject = new JSONObject();

            // All four id arrays are sent even when empty.
            JSONArray flowIds = new JSONArray();
            JSONArray journeyFlowIds = new JSONArray();
            JSONArray studyIds = new JSONArray();
            JSONArray journeyIds = new JSONArray();
            JSONObject userAttributes = new JSONObject();

            try {
                for (Campaign campaign : eligibleCampaigns) {
                    // Flows with a journeyId go into journeyFlowIds as {journeyId, flowId}
                    // objects, and other flows go into flowIds. Types other than FLOW, STUDY and
                    // JOURNEY are put in no list, though their attributes were still loaded.
                    switch (campaign.type) {
                        case "FLOW": {
                            // Relies on every campaign whose type is "FLOW" being a Flow instance.
                            Flow flow = (Flow)campaign;
                            if (flow.journeyId != null) {
                                JSONObject journeyObject = new JSONObject();
                                journeyObject.put("journeyId", flow.journeyId);
                                journeyObject.put("flowId", flow.campaignId);
                                journeyFlowIds.put(journeyObject);
                            } else {
                                flowIds.put(flow.campaignId);
                            }
                            break;
                        }
                        case "STUDY":
                            studyIds.put(campaign.campaignId);
                            break;
                        case "JOURNEY":
                            journeyIds.put(campaign.campaignId);
                            break;
                    }
                }
                // Attributes become a name-to-value object; an entity with a repeated name
                // overwrites the earlier value.
                for (AttributeEntity attr: attrEntities) {
                    userAttributes.put(attr.name, attr.value);
                }
                jsonObject.put("flowIds", flowIds);
                jsonObject.put("studyIds", studyIds);
                jsonObject.put("journeyIds", journeyIds);
                jsonObject.put("journeyFlowIds", journeyFlowIds);
                jsonObject.put("triggerEvent", triggerEvent);
                // A null properties argument is sent as an empty object, so the body carries a
                // "properties" object either way.
                if (properties != null) {
                    jsonObject.put("properties", properties);
                } else {
                    jsonObject.put("properties", new JSONObject());
                }
                jsonObject.put("userAttributes", userAttributes);
            } catch (JSONException e) {
                // A JSONException stops filling the body, but the partly filled object is still
                // sent below.
                e.printStackTrace();
            }

            Call<ResponseBody> call = apiService.getEligibleCampaigns(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The caller's callback gets the whole parsed reply only when a success body
                    // parses as JSON. Null bodies, parse errors and network failures are dropped
                    // silently.
                    if (response.body() == null) return;
                    try {
                        String bodyInString = response.body().string();
                        JSONObject jsonObject = new JSONObject(bodyInString);
                        plotlineCallback.onSuccess(jsonObject);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {}
            });
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void sendFlowEvent(String flowId, String stepId, String journeyId, String actionType, String action, Boolean isCompleted) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("flowId", flowId);
            jsonObject.put("stepId", stepId);
            jsonObject.put("actionType", actionType);
            jsonObject.put("action", action);
            jsonObject.put("isCompleted", isCompleted);

            // journeyId is added only when it is non-null and non-empty; otherwise the key is left
            // out.
            if (journeyId != null && !journeyId.isEmpty()) {
                jsonObject.put("journeyId", journeyId);
            }
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.sendCampaignEvent(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    return;
                }
                try {
                    String bodyInString = response.body().string();
                    // The reply is expected to hold data.nextFlow. That object is wrapped in a
                    // one-element array because loadFlows takes an array. If either key is
                    // missing, the exception is printed and no flow is loaded.
                    JSONObject bodyJson = new JSONObject(bodyInString).getJSONObject("data");
                    JSONObject nextFlowJson = bodyJson.getJSONObject("nextFlow");

                    JSONArray json = new JSONArray();
                    json.put(nextFlowJson);

                    Plotline.getInstance().getFlowStore().loadFlows(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}});

        // The local event is logged right after enqueueing, without waiting for the server reply.
        // campaignJson is the stored flow's JSON, or null when flowsById has no entry for flowId.
        try {
            Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
            JSONObject campaignJson = null;
            if (flow != null) {
                campaignJson = flow.json;
            }
            String eventName = "Plotline Flow Shown";
            JSONObject props = new JSONObject();
            props.put("flowId", flowId);
            props.put("stepId", stepId);
            // actionType "show" logs "Plotline Flow Shown" with flowId and stepId. Any other value
            // logs "Plotline Flow Action" and adds actionType, plus action under "actionId". A
            // null actionType throws here, and the broad catch skips the event.
            if (!actionType.equals("show")) {
                eventName = "Plotline Flow Action";
                props.put("actionType", actionType);
                props.put("actionId", action);
            }

            EventLogger.logEvent(eventName, props, campaignJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendStoryEvent(String storyId, String slideId, String actionType, String action, Boolean isCompleted) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        // Uses the same campaign-event endpoint as flow events, but with story and slide keys.
        // There is no journey id, and the reply is ignored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("storyId", storyId);
            jsonObject.put("slideId", slideId);
            jsonObject.put("actionType", actionType);
            jsonObject.put("action", action);
            jsonObject.put("isCompleted", isCompleted);
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.sendCampaignEvent(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });

        // Same naming rule as flow events: "show" gives "Plotline Story Shown", and anything else
        // gives "Plotline Story Action" with actionType and actionId. No campaign JSON is
        // attached.
        String eventName = "Plotline Story Shown";
        try {
            JSONObject props = new JSONObject();
            props.put("storyId", storyId);
            props.put("slideId", slideId);
            if (!actionType.equals("show")) {
                eventName = "Plotline Story Action";
                props.put("actionType", actionType);
                props.put("actionId", action);
            }

            EventLogger.logEvent(eventName, props, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void sendBatchEvents(JSONArray eventsArray) {
        PlotlineService apiService =
                RetrofitClient.getClient().create(PlotlineService.class);
        Plotline plotline = Plotline.getInstance();

        JSONObject jsonObject = new JSONObject();
        try {
            // The caller's event array is sent whole under "eventsData". Success and failure are
            // both ignored, so a failed batch is neither retried nor reported here.
            jsonObject.put("eventsData", eventsArray);
        } catch (JSONException e) {e.printStackTrace();}

        Call<ResponseBody> call = apiService.sendEvents(plotline.getApiKey(), plotline.getDefaultAttributes().getUserId(), plotline.getsLocale(), plotline.getDefaultAttributes().getAppVersion(), plotline.getDefaultAttributes().getOsVersion(), plotline.getDefaultAttributes().getDeviceModel(), plotline.getIsTestUserHeader(), jsonObject.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
}
