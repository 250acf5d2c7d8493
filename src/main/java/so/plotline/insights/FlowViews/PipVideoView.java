/*
 * Builds a video player view with optional overlay content and play, pause, mute and unmute icons,
 * and switches their layout between the collapsed and full-screen picture-in-picture states. The
 * constructor stores its inputs and calls setupViews, which creates the icons, the
 * VideoTextureView pointed at the locally cached file for the layout's value, and the click and
 * playback-info handlers. PipDialog calls setState with its expanded flag; for PIPVIDEO steps this
 * shows or hides the overlay content and resizes and moves the mute icons. The icons' visibility
 * is shared state that the click handlers and the rendering-start listener switch between them.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.File;

import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;

public class PipVideoView extends FrameLayout {

    public VideoTextureView player;
    public Context context;
    public Layout layout;
    public View content;
    public ImageView playButton, pauseButton, muteButton, unmuteButton;
    public Step flowStep;
    /**
     * Mirrors the last value passed to setState.
     */
    public Boolean expanded = false;
    /**
     * Starts as the letterbox gap computed in setupViews; setState may raise it to the content's
     * height.
     */
    public int expandedOffset = 0;

    public PipVideoView(@NonNull Context baseContext, Layout l, View content, Step qStep) {
        super(baseContext);
        context = baseContext;
        layout = l;
        this.content = content;
        flowStep = qStep;
        this.setupViews();
    }

    public void setState(boolean expanded) {
        this.expanded = expanded;

        // For other step types, or when there is no content, only the flag is recorded.
        if (content == null || !flowStep.stepType.equals("PIPVIDEO")) {
            // only applies to PIP video steps
            return;
        }

        if (expanded) {
            content.setVisibility(VISIBLE);
            // Example: an offset of 210 and a content height of 711 become 711; once the content
            // already matches the screen height, the offset is left unchanged.
            if (content.getHeight() != ImageLoader.getScreenHeight()) {
                // ignore the expanded offset if we already expanded (ie. prevent offsetting twice)
                expandedOffset = Math.max(expandedOffset, content.getHeight());
            }

            if (muteButton != null && unmuteButton != null) {
                // Posted so it runs after the current layout pass; the icons take the expanded
                // size and the third margin value gets expandedOffset added.
                muteButton.post(() -> {
                    int size = (int) ImageLoader.dpToPx(layout.videoSettings.maxPipIconSize);
                    ImageLoader.applyMargins(muteButton,   size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin) + expandedOffset, 0);
                    ImageLoader.applyMargins(unmuteButton, size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin) + expandedOffset, 0);
                });
            }
        } else {
            // Collapsed: the overlay is hidden and the icons return to the small size with no
            // offset.
            content.setVisibility(INVISIBLE);

            if (muteButton != null && unmuteButton != null) {
                muteButton.post(() -> {
                    int size = (int) ImageLoader.dpToPx(layout.videoSettings.minPipIconSize);
                    ImageLoader.applyMargins(muteButton,   size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
                    ImageLoader.applyMargins(unmuteButton, size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
                });
            }
        }

        this.invalidate();
        this.requestLayout();
    }

    public void setupViews() {
        // initializes the views
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // Play and pause icons are always 40 dp.
        int iconSize = (int) ImageLoader.dpToPx(40);

        if (layout.videoSettings.videoHeight != 0) {
            // Same gap formula as videoOffset in PipDialog: a 1080×2340 screen and a 1080×1920
            // video give (2340 − 1920) / 2 = 210.
            expandedOffset = (ImageLoader.getScreenHeight() - ((layout.videoSettings.videoHeight * ImageLoader.getScreenWidth()) / layout.videoSettings.videoWidth)) / 2;
        }

        playButton = ImageLoader.createImageView(context, layout.videoSettings.playButtonUrl, iconSize, Gravity.CENTER, 0, 0, 0, 0);
        if (playButton != null) {
            playButton.setOnClickListener(view -> {
                // Starting playback hides both controls.
                if (!player.isPlaying()) {
                    player.play();
                    playButton.setVisibility(GONE);
                    pauseButton.setVisibility(GONE);
                }
            });
        }

        pauseButton = ImageLoader.createImageView(context, layout.videoSettings.pauseButtonUrl, iconSize, Gravity.CENTER, 0, 0, 0, 0);
        if (pauseButton != null) {
            // The pause icon starts hidden and is shown only by the view's tap handler below.
            pauseButton.setVisibility(GONE);
            pauseButton.setOnClickListener(view -> {
                if (player.isPlaying()) {
                    player.pause();
                    pauseButton.setVisibility(GONE);
                    playButton.setVisibility(VISIBLE);
                }
            });
        }

        if (flowStep.stepType.equals("PIPVIDEO")) {
            // For PIPVIDEO steps the mute icons start at the collapsed size, matching the dialog's
            // initial state.
            iconSize = (int) ImageLoader.dpToPx(layout.videoSettings.minPipIconSize);
        }

        muteButton = ImageLoader.createImageView(context, layout.videoSettings.unmuteUrl, iconSize, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
        if (muteButton != null) {
            // Both mute icons start invisible until the rendering-start listener picks one
            // according to defaultMute.
            muteButton.setVisibility(INVISIBLE);
            muteButton.setOnClickListener((view) -> {
                player.mute();
                muteButton.setVisibility(INVISIBLE);
                unmuteButton.setVisibility(VISIBLE);
            });
        }

        unmuteButton = ImageLoader.createImageView(context, layout.videoSettings.muteUrl, iconSize, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
        if (unmuteButton != null) {
            unmuteButton.setVisibility(INVISIBLE);
            unmuteButton.setOnClickListener((view) -> {
                player.unmute();
                muteButton.setVisibility(VISIBLE);
                unmuteButton.setVisibility(GONE);
            });
        }

        // The third argument is true only when the layout fills both dimensions; the fourth is
        // true for PIPVIDEO steps.
        player = new VideoTextureView(context, null,
                layout.width == FrameLayout.LayoutParams.MATCH_PARENT && layout.height == FrameLayout.LayoutParams.MATCH_PARENT,
                flowStep.stepType.equals("PIPVIDEO"));

        player.setHeightVideo(layout.videoSettings.videoHeight);
        player.setWidthVideo(layout.videoSettings.videoWidth);

        String videoPath = ImageLoader.getVideoCachePath(context, layout.value);

        player.setLayoutParams(layoutParams);
        // The cache path is computed either way, but the player gets a source only when the layout
        // has a value.
        if (layout.value != null) {
            player.setVideoURI(Uri.fromFile(new File(videoPath)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setClipToOutline(true);
        }

        // With autoplay the play icon is hidden at once; otherwise it stays visible until a tap or
        // the first rendered frame.
        if (layout.videoSettings.autoplay) {
            player.play();
            if (playButton != null) {
                playButton.setVisibility(GONE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(VISIBLE);
            }
        }

        this.addView(player);
        // Background mode stacks the content over the video and hides it until the first frame (or
        // until setState for PIPVIDEO steps); no play or pause icons are added.
        if (layout.videoSettings.isBackground) {
            // add the content over the video
            if (content != null) {
                this.addView(content);
            }

            // initially hide the content
            if (content != null) {
                content.setVisibility(INVISIBLE);
            }

            // show pip-specific buttons
            if (muteButton != null && unmuteButton != null && flowStep.stepType.equals("PIPVIDEO")) {
                this.addView(muteButton);
                this.addView(unmuteButton);
            }
        } else {
            // show generic PIP button controls (on top of video)
            if (playButton != null && pauseButton != null) {
                this.addView(playButton);
                this.addView(pauseButton);
            }

            if (muteButton != null && unmuteButton != null) {
                this.addView(muteButton);
                this.addView(unmuteButton);
            }

            // A tap with no control visible shows the one matching the playback state; the pause
            // icon hides itself after 2000 ms, and taps while a control is visible are ignored.
            this.setOnClickListener(view -> {
                if (playButton == null || pauseButton == null) {
                    return;
                }

                if (playButton.getVisibility() == VISIBLE || pauseButton.getVisibility() == VISIBLE) {
                    return;
                }

                // show the control matching the current playback state
                if (!player.isPlaying()) {
                    playButton.setVisibility(VISIBLE);
                    pauseButton.setVisibility(GONE);
                    playButton.bringToFront();
                } else {
                    pauseButton.setVisibility(VISIBLE);
                    playButton.setVisibility(GONE);
                    pauseButton.bringToFront();
                    this.postDelayed(() -> pauseButton.setVisibility(GONE), 2000);
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The info listener is installed only on API 17 and above.
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    try {
                        // show the background content once rendering starts
                        if (content != null) {
                            // PIPVIDEO steps leave the overlay to setState rather than showing it
                            // on the first frame.
                            if (layout.videoSettings.isBackground && !flowStep.stepType.equals("PIPVIDEO")) {
                                content.setVisibility(VISIBLE);
                            }
                        }

                        // hide the initial icon
                        if (playButton != null) {
                            playButton.setVisibility(GONE);
                        }

                        if (layout.videoSettings.repeat) {
                            mp.setLooping(true);
                        }

                        if (muteButton != null && unmuteButton != null) {
                            // defaultMute true mutes and shows unmuteButton; false unmutes and
                            // shows muteButton.
                            if (layout.videoSettings.defaultMute) {
                                player.mute();
                                muteButton.setVisibility(GONE);
                                unmuteButton.setVisibility(VISIBLE);
                            } else {
                                player.unmute();
                                muteButton.setVisibility(VISIBLE);
                                unmuteButton.setVisibility(GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the rendering-start event is reported as handled; all other info events
                    // return false.
                    return true;
                }
                return false;
            });
        }

    }
}
