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
    public ImageView pauseButton, playButton, expandButton, collapseButton;
    public Step flowStep;
    public Boolean expanded = false;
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

        if (content == null || !flowStep.stepType.equals("PIPVIDEO")) {
            // only applies to PIP video steps
            return;
        }

        if (expanded) {
            content.setVisibility(VISIBLE);
            if (content.getHeight() != ImageLoader.getScreenHeight()) {
                // ignore the expanded offset if we already expanded (ie. prevent offsetting twice)
                expandedOffset = Math.max(expandedOffset, content.getHeight());
            }

            if (expandButton != null && collapseButton != null) {
                expandButton.post(() -> {
                    int size = (int) ImageLoader.dpToPx(layout.videoSettings.maxPipIconSize);
                    ImageLoader.applyMargins(expandButton,   size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin) + expandedOffset, 0);
                    ImageLoader.applyMargins(collapseButton, size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin) + expandedOffset, 0);
                });
            }
        } else {
            content.setVisibility(INVISIBLE);

            if (expandButton != null && collapseButton != null) {
                expandButton.post(() -> {
                    int size = (int) ImageLoader.dpToPx(layout.videoSettings.minPipIconSize);
                    ImageLoader.applyMargins(expandButton,   size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
                    ImageLoader.applyMargins(collapseButton, size, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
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
        int iconSize = (int) ImageLoader.dpToPx(40);

        if (layout.videoSettings.pipY != 0) {
            expandedOffset = (ImageLoader.getScreenHeight() - ((layout.videoSettings.pipY * ImageLoader.getScreenWidth()) / layout.videoSettings.pipX)) / 2;
        }

        pauseButton = ImageLoader.createImageView(context, layout.videoSettings.playButtonUrl, iconSize, Gravity.CENTER, 0, 0, 0, 0);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(view -> {
                if (!player.isPlaying()) {
                    player.play();
                    pauseButton.setVisibility(GONE);
                    playButton.setVisibility(GONE);
                }
            });
        }

        playButton = ImageLoader.createImageView(context, layout.videoSettings.pauseButtonUrl, iconSize, Gravity.CENTER, 0, 0, 0, 0);
        if (playButton != null) {
            playButton.setVisibility(GONE);
            playButton.setOnClickListener(view -> {
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setVisibility(GONE);
                    pauseButton.setVisibility(VISIBLE);
                }
            });
        }

        if (flowStep.stepType.equals("PIPVIDEO")) {
            iconSize = (int) ImageLoader.dpToPx(layout.videoSettings.minPipIconSize);
        }

        expandButton = ImageLoader.createImageView(context, layout.videoSettings.unmuteUrl, iconSize, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
        if (expandButton != null) {
            expandButton.setVisibility(INVISIBLE);
            expandButton.setOnClickListener((view) -> {
                player.mute();
                expandButton.setVisibility(INVISIBLE);
                collapseButton.setVisibility(VISIBLE);
            });
        }

        collapseButton = ImageLoader.createImageView(context, layout.videoSettings.muteUrl, iconSize, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), (int) ImageLoader.dpToPx(layout.videoSettings.pipIconMargin), 0);
        if (collapseButton != null) {
            collapseButton.setVisibility(INVISIBLE);
            collapseButton.setOnClickListener((view) -> {
                player.unmute();
                expandButton.setVisibility(VISIBLE);
                collapseButton.setVisibility(GONE);
            });
        }

        player = new VideoTextureView(context, null,
                layout.width == FrameLayout.LayoutParams.MATCH_PARENT && layout.height == FrameLayout.LayoutParams.MATCH_PARENT,
                flowStep.stepType.equals("PIPVIDEO"));

        player.setHeightVideo(layout.videoSettings.pipY);
        player.setWidthVideo(layout.videoSettings.pipX);

        String videoPath = ImageLoader.getVideoCachePath(context, layout.value);

        player.setLayoutParams(layoutParams);
        if (layout.value != null) {
            player.setVideoURI(Uri.fromFile(new File(videoPath)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setClipToOutline(true);
        }

        if (layout.videoSettings.autoplay) {
            player.play();
            if (pauseButton != null) {
                pauseButton.setVisibility(GONE);
            }
        } else {
            if (pauseButton != null) {
                pauseButton.setVisibility(VISIBLE);
            }
        }

        this.addView(player);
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
            if (expandButton != null && collapseButton != null && flowStep.stepType.equals("PIPVIDEO")) {
                this.addView(expandButton);
                this.addView(collapseButton);
            }
        } else {
            // show generic PIP button controls (on top of video)
            if (pauseButton != null && playButton != null) {
                this.addView(pauseButton);
                this.addView(playButton);
            }

            if (expandButton != null && collapseButton != null) {
                this.addView(expandButton);
                this.addView(collapseButton);
            }

            this.setOnClickListener(view -> {
                if (pauseButton == null || playButton == null) {
                    return;
                }

                if (pauseButton.getVisibility() == VISIBLE || playButton.getVisibility() == VISIBLE) {
                    return;
                }

                // show the control matching the current playback state
                if (!player.isPlaying()) {
                    pauseButton.setVisibility(VISIBLE);
                    playButton.setVisibility(GONE);
                    pauseButton.bringToFront();
                } else {
                    playButton.setVisibility(VISIBLE);
                    pauseButton.setVisibility(GONE);
                    playButton.bringToFront();
                    this.postDelayed(() -> playButton.setVisibility(GONE), 2000);
                }
            });
        }

        if (Build.VERSION.SDK_INT >= 17) {
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    try {
                        // show the background content once rendering starts
                        if (content != null) {
                            if (layout.videoSettings.isBackground && !flowStep.stepType.equals("PIPVIDEO")) {
                                content.setVisibility(VISIBLE);
                            }
                        }

                        // hide the initial icon
                        if (pauseButton != null) {
                            pauseButton.setVisibility(GONE);
                        }

                        if (layout.videoSettings.repeat) {
                            mp.setLooping(true);
                        }

                        if (expandButton != null && collapseButton != null) {
                            if (layout.videoSettings.defaultMute) {
                                player.mute();
                                expandButton.setVisibility(GONE);
                                collapseButton.setVisibility(VISIBLE);
                            } else {
                                player.unmute();
                                expandButton.setVisibility(VISIBLE);
                                collapseButton.setVisibility(GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                return false;
            });
        }

    }
}
