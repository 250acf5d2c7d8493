/*
 * Supplies a ViewPager2 with one StoryFragment per slide, each built from the slide's
 * backgroundUrl and sharing the same ThumbnailSettings and StoryControls objects.
 */
package so.plotline.insights.FlowViews.Stories;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.ThumbnailSettings;

/**
 * Adapter to provide slides for each story
 */

public class StoryPagerAdapter extends FragmentStateAdapter {
    public StoryControls dialogListener;
    public List<Slide> slides;
    public final ThumbnailSettings storySettings;

    public StoryPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<Slide> slideList, ThumbnailSettings storySettings, StoryControls storyControls) {
        super(fragmentActivity);
        slides = slideList;
        dialogListener = storyControls;
        this.storySettings = storySettings;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // ViewPager2 calls this for each position it needs, so every new fragment gets the
        // listener and settings again; position indexes slides directly.
        StoryFragment fragment = StoryFragment.newInstance(slides.get(position).backgroundUrl);
        fragment.setDialogListener(dialogListener);
        fragment.setStorySettings(storySettings);

        return fragment;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so its size at call time sets the page count.
        return slides.size();
    }
}
