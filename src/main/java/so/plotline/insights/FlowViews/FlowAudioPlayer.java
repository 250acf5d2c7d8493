/*
 * Plays a step's cached audio file through an Android MediaPlayer. The constructor creates the
 * player only when the step has an audio URL, the audio was downloaded, and no VIDEO layout
 * appears anywhere in its layout tree. play sets the source, prepares and starts playback. stop
 * runs on a call or on completion and releases the player, and both methods use isPlaying to
 * ignore repeated calls.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.Layout;

public class FlowAudioPlayer {
    public boolean isPlaying = false;
    public String audioPath;
    public MediaPlayer player; 
    
    public FlowAudioPlayer(Context context, Step flowStep) {
        // In any of these cases audioPath and player stay null.
        if (flowStep.audioUrl.isEmpty() || flowStep.audioNotDownloaded || containsVideo(flowStep.layout))
            return;

        audioPath = ImageLoader.getAudioCachePath(context, flowStep.audioUrl);
        player = new MediaPlayer();
        if (flowStep.audioRepeat) {
          player.setLooping(true);
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
    }

    public void play() {
        // This is the case whenever the constructor skipped setup, so a null player is never
        // touched.
        if (audioPath == null || audioPath.isEmpty()) 
            return;
        if (isPlaying) return;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(audioPath);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
            isPlaying = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (!isPlaying) return;
        player.stop();
        player.release();
        isPlaying = false;
    }

    /**
     * Depth-first search that returns true at the first node whose type is VIDEO.
     */
    public final Boolean containsVideo(Layout stepLayout) {
        if (stepLayout == null) return false;
        if (stepLayout.layoutType.equals("VIDEO")) return true;
        for (Layout child : stepLayout.children) {
          if (containsVideo(child)) {
            return true;
          }
        }
        return false;
    }

}
