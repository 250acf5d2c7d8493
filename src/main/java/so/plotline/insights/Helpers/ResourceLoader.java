/*
 * Preloads what a flow step needs before it is shown: media URLs, fonts, videos, audio and
 * attribute values. preloadAll runs these stages as a chain in which each stage starts only when
 * the previous one calls onLoaded, and the caller's listener is called at the end of the last
 * stage. List stages take the head item, wait for it, remove it from the list and recurse, so the
 * lists are changed in place and must allow removal. Background work runs through
 * executeOnExecutor on AsyncTask's thread pool and writes its results back into the Step or
 * Layout.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.AttributeEntity;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Tasks.AttributesLoadTask;

public class ResourceLoader {
    public static interface ResourceLoaderListener {
        public void onLoaded();
    }

    public static void preloadResourceStrings(Context context, List<String> resourceStrings, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null)
            return;

        if (resourceStrings == null || resourceStrings.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }

        // For [a, b, c] this loads a, removes it and recurses with [b, c]; a URL listed twice is
        // loaded twice, since remove drops only the first match.
        final String resourceString = resourceStrings.get(0);

        ImageLoader.loadResource(resourceString, context, new ImageLoader.LoadListener() {
            @Override
            public void onResourceLoaded() {
                // If the URL has left the list meanwhile, the stage ends here instead of
                // recursing.
                if (resourceStrings.contains(resourceString)) {
                    resourceStrings.remove(resourceString);

                    preloadResourceStrings(context, resourceStrings, resourceLoaderListener);
                } else {
                    resourceLoaderListener.onLoaded();
                }
            }

            @Override
            public void onResourceFailed() {
                // A failure ends the stage at once, skipping the URLs still in the list, but the
                // next stage still runs because onLoaded is called.
                resourceLoaderListener.onLoaded();
            }
        });
    }

    public static void preloadLiquidAttributes(Context context, List<String> liquidAttributes, Step flowStep, ResourceLoaderListener resourceLoaderListener){
        if (resourceLoaderListener == null)
            return;

        if (liquidAttributes == null || liquidAttributes.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }

        AttributesLoadTask task = new AttributesLoadTask(liquidAttributes, new AttributesLoadTask.AttributesLoadListener() {
            @Override
            public void onAttributesLoaded(List<AttributeEntity> attrsData) {
                // Each attribute becomes a name-to-value entry; for a name seen twice the later
                // value wins, and the whole map replaces the step's properties.
                Map<String, String> propsMap = new HashMap<>();
                for (AttributeEntity attr : attrsData) {
                    propsMap.put(attr.name, attr.value);
                }
                flowStep.properties = propsMap;
                flowStep.liquidAttributes = liquidAttributes;
                resourceLoaderListener.onLoaded();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void preloadFonts(Context context, List<FontStyle> fontResources, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null)
            return;

        if (fontResources == null || fontResources.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }

        final FontStyle fontStyle = fontResources.get(0);
        FontManager.loadFont(context, fontStyle, new FontManager.FontListener() {
            @Override
            public void onFontLoaded(Typeface typeface) {
                // onFontLoaded fires with null too, so a font that cannot be loaded does not stop
                // the remaining fonts.
                if (fontResources.contains(fontStyle)) {
                    fontResources.remove(fontStyle);

                    preloadFonts(context, fontResources, resourceLoaderListener);
                } else {
                    resourceLoaderListener.onLoaded();
                }
            }
        });
    }

    /**
     * layouts and the listener must be non-null; an empty list finishes at once.
     */
    public static void preloadVideos(Context context, List<Layout> layouts, ResourceLoaderListener resourceLoaderListener) {
        if (layouts.size() == 0) {
            resourceLoaderListener.onLoaded();
            return;
        }

        Layout layout = layouts.get(0);

        // The lambda is the task's ResourceLoaderListener, so the next video starts only after
        // onPostExecute of this one.
        VideoMetadataTask videoMetadataTask = new VideoMetadataTask(context, layout, () -> {
            layouts.remove(layout);
            preloadVideos(context, layouts, resourceLoaderListener);
        });
        videoMetadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Downloads the file at the url to the given path, replacing any existing file there.
     */
    public static void downloadFile(String fileUrl, String fileCachePath) throws Exception {
        // Without a target path nothing is downloaded and no exception is raised.
        if (fileCachePath == null)
            return;

        File file = new File(fileCachePath);
        if (file.exists())
            file.delete();

        URL url = new URL(fileUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();

        // For an HTTP error status getInputStream throws, and the exception reaches the caller
        // after finally disconnects.
        try (FileOutputStream fileOutput = new FileOutputStream(file);
             InputStream inputStream = connection.getInputStream()) {
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                fileOutput.write(buffer, 0, bufferLength);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Downloads a video to its cache path, reads its size and decides whether it exceeds the
     * maximum dimensions; onPostExecute copies the results into the layout's videoSettings on the
     * main thread and always calls the listener.
     */
    public static class VideoMetadataTask extends AsyncTask<Void, Void, Void> {
        public Context context = null;
        public Layout stepLayout = null;

        public int videoWidth = 0;
        public int videoHeight = 0;

        /**
         * Stays true when anything fails, so a video whose size could not be read is marked for
         * resizing with width and height 0.
         */
        public Boolean needsResize = true;

        public ResourceLoaderListener listener;

        public VideoMetadataTask(Context context, Layout stepLayout, ResourceLoaderListener resourceLoaderListener) {
            this.context = context;
            this.stepLayout = stepLayout;

            this.listener = resourceLoaderListener;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                String videoUrl = stepLayout.value;

                String cachedPath = ImageLoader.getVideoCachePath(context, videoUrl);
                Pair<Integer, Integer> videoDimens = ImageLoader.getMaxVideoDimensions();

                // With no cache path the task returns early, leaving the defaults.
                if (cachedPath == null) return null;

                //download video to cached path
                downloadFile(videoUrl, cachedPath);

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(cachedPath);

                //load media metadata
                videoWidth =  Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight =  Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();

                int maxLength = Math.max(videoDimens.first, videoDimens.second);

                // The longer max side bounds both sides: with max dimensions 1280 by 720, a 1920
                // by 1080 video needs resizing and a 720 by 1280 one does not.
                needsResize = videoWidth > maxLength || videoHeight  > maxLength;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // These writes happen on the main thread, after doInBackground has finished.
            stepLayout.videoSettings.videoWidth = videoWidth;
            stepLayout.videoSettings.videoHeight = videoHeight;
            stepLayout.videoSettings.needsResize = needsResize;

            listener.onLoaded();
        }
    }

    /**
     * Downloads a step's audio to its cache path and clears audioNotDownloaded only when the
     * download completes without an exception; the listener is called in every case.
     */
    public static class AudioDownloadTask extends AsyncTask<Void, Void, Void> {
        public Step flowStep;
        public Context context = null;
        public String audioUrl = null;

        public ResourceLoaderListener listener;

        public AudioDownloadTask(Context context, String audioUrl, ResourceLoaderListener resourceLoaderListener, Step flowStep) {
            this.context = context;
            this.listener = resourceLoaderListener;
            this.audioUrl = audioUrl;
            this.flowStep = flowStep;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                String cachedPath = ImageLoader.getAudioCachePath(context, audioUrl);

                if (cachedPath == null) return null;

                File file = new File(cachedPath);
                if (file.exists())
                    file.delete();
                downloadFile(audioUrl, cachedPath);

                flowStep.audioNotDownloaded = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            listener.onLoaded();
        }
    }

    public static void preloadAudio(Context context, String audioUrl, Step flowStep, ResourceLoaderListener listener) {
        // A null or empty URL finishes the stage synchronously.
        if (audioUrl == null || audioUrl.isEmpty()) {
            listener.onLoaded();
            return;
        }
        AudioDownloadTask audioDownloadTask = new AudioDownloadTask(context, audioUrl, listener, flowStep);
        audioDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void preloadQuestions(Context context, List<Question> questions, ResourceLoaderListener resourceLoaderListener) {
        // The questions' asset URLs go through the same one-at-a-time loading, with the same early
        // stop on a failed URL.
        List<String> assets = StudyDialog.collectAssetUrls(questions);

        preloadResourceStrings(context, assets, resourceLoaderListener);
    }

    public static void preloadAll(Context context, Step flowStep, ResourceLoaderListener resourceLoaderListener) {
        // All lists are collected from the layout before any loading starts.
        List<String> mediaUrls = FlowViewFactory.collectMediaUrls(flowStep.layout);
        List<FontStyle> fontStyles = FlowViewFactory.collectTextStyles(flowStep.layout);
        List<Layout> videoLayouts = FlowViewFactory.findVideoLayouts(flowStep.layout);
        List<String> liquidAttributes = FlowViewFactory.collectTextValues(flowStep.layout);
        String audioUrl = flowStep.audioUrl;

        // Order is media, fonts, videos, audio, then attributes; since each stage calls onLoaded
        // even after a failure, every later stage still runs.
        preloadResourceStrings(context, mediaUrls,
                () -> preloadFonts(context, fontStyles,
                        () -> preloadVideos(context, videoLayouts,
                                () -> preloadAudio(context, audioUrl, flowStep,
                                        () -> preloadLiquidAttributes(context, liquidAttributes, flowStep, resourceLoaderListener)
                                )
                        )
                )
        );
    }
}
