/*
 * Drives a MediaPlayer that renders onto this view's SurfaceTexture: the player gets its surface
 * and data source only when the texture becomes available, prepares asynchronously, and starts
 * once prepared if play was asked for. play and pause record the wish, so calls made before
 * preparation take effect later. With fitting on and both video dimensions set, measuring shrinks
 * one side to the video's aspect ratio.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

// plays a video file on a texture, keeping the video's aspect ratio unless it fills its parent
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public MediaPlayer player = new MediaPlayer();
    public Uri videoUri;
    public boolean fitVideo;
    public boolean prepared = false;
    public boolean playWhenReady = false;
    public int widthVideo = 0;
    public int heightVideo = 0;

    public VideoTextureView(Context context, AttributeSet attrs, boolean fillParent, boolean isPip) {
        super(context, attrs);
        // a pip keeps the video's shape when it expands
        fitVideo = !fillParent || isPip;
        setSurfaceTextureListener(this);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) mp.start();
        });
    }

    public void setWidthVideo(int width) {
        widthVideo = width;
        // requestLayout reruns onMeasure so the new dimension takes part in the aspect fit.
        requestLayout();
    }

    public void setHeightVideo(int height) {
        heightVideo = height;
        requestLayout();
    }

    public void setVideoURI(Uri uri) {
        // Must be set before the texture becomes available, as the uri is only read there.
        videoUri = uri;
    }

    public void play() {
        playWhenReady = true;
        // Before preparation only the flag changes; the prepared listener starts playback if the
        // flag is still set then.
        if (prepared) player.start();
    }

    public void pause() {
        playWhenReady = false;
        if (prepared) player.pause();
    }

    public boolean isPlaying() {
        // Guarded by prepared, as the player may sit idle after a reset.
        return prepared && player.isPlaying();
    }

    public void mute() {
        player.setVolume(0f, 0f);
    }

    public void unmute() {
        player.setVolume(1f, 1f);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        player.setOnInfoListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without fitting, or without both video dimensions, the default measure stands.
        if (!fitVideo || widthVideo <= 0 || heightVideo <= 0) return;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Compares ratios by cross-multiplying, e.g. a 1080x1920 measure for a 1920x1080 video
        // gives 1080*1080 < 1920*1920, so height becomes 1080*1080/1920 = 607.
        if (width * heightVideo > height * widthVideo) {
            width = height * widthVideo / heightVideo;
        } else {
            height = width * heightVideo / widthVideo;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            player.setSurface(new Surface(surface));
            // If this fails the error is printed and the player stays unprepared, so play never
            // starts it.
            player.setDataSource(getContext(), videoUri);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // the player follows the texture's size
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // back to idle, so the player takes the surface again when the view is reattached
        prepared = false;
        player.reset();
        // Returning true lets the framework release the texture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // nothing to do per frame
    }
}
