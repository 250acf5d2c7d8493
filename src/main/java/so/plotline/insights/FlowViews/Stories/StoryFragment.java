/*
 * Shows one story slide: a loading image plays while Glide fetches the slide image, which then
 * fades in while the StoryControls is told to hold. The image URL travels in the fragment
 * arguments under "story_url", while the controls and ThumbnailSettings are set as plain fields
 * after construction. Touches go to a StoryTouchListener, which reads and writes longPressed
 * through the static accessors to pair a long-press pause with its resume.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import so.plotline.insights.Models.ThumbnailSettings;
import so.plotline.insights.R;

public class StoryFragment extends Fragment {
    public Boolean longPressed = false;
    public StoryControls dialogListener;
    /**
     * Starts as a default object so onCreateView can read loadingUrl even when setStorySettings
     * was never called; like dialogListener it is not kept in the arguments, so a recreated
     * fragment falls back to this default.
     */
    public ThumbnailSettings storySettings = new ThumbnailSettings();

    public static StoryFragment newInstance(String slideUrl) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        // The URL goes into the arguments so it survives the system recreating the fragment.
        args.putString("story_url", slideUrl);
        fragment.setArguments(args);

        return fragment;
    }

    public void setStorySettings(ThumbnailSettings storySettings)  {
        this.storySettings = storySettings;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);

        ImageView storyImage = rootView.findViewById(R.id.story_image);
        final ImageView loader = rootView.findViewById(R.id.story_loader);

        Bundle bundle = getArguments();
        // getArguments returns null unless the fragment came from newInstance, so this line relies
        // on that.
        String mediaUrl = bundle.getString("story_url");

        Glide.with(this).load(storySettings.loadingUrl).override(200, 200).into(loader);
        // The image stays invisible until onResourceReady fades it in; if loading fails it stays
        // hidden and the loader keeps showing.
        storyImage.setAlpha(0f);
        Glide.with(this).load(mediaUrl).fitCenter().listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // a fragment the system recreated has no dialog to report to
                if (getDialogListener(StoryFragment.this) != null) getDialogListener(StoryFragment.this).hold();
                loader.setVisibility(View.GONE);
                storyImage.animate().alpha(1f).setDuration(300).start();
                return false;
            }
        }).into(storyImage);


        rootView.setOnTouchListener(new StoryTouchListener(StoryFragment.this, storyImage));
        return rootView;
    }

    public void setDialogListener(StoryControls dialogListener) {
        this.dialogListener = dialogListener;
    }

    public static StoryControls getDialogListener(StoryFragment frag) {
        return frag.dialogListener;
    }

    public static Boolean getLongPressed(StoryFragment frag) {
        return frag.longPressed;
    }

    public static Boolean setLongPressed(StoryFragment frag, Boolean lp) {
        frag.longPressed = lp;
        return lp;
    }
}
