/*
 * Feeds a horizontal row of story thumbnails, each drawn with a seen or unseen border, and opens a
 * StoryDialog on the tapped story. The constructor keeps the story list and settings from the
 * widget content and at once calls reorderStories. That method loads per-story view records off
 * the main thread, stores them in storyIndexes and moves stories with unseen slides ahead of fully
 * seen ones. The same list and map are handed to the dialog, and the dialog's dismiss callback
 * reruns the reorder so the order and borders follow what was just watched.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.ActivityUtils;
import so.plotline.insights.Database.StoryViewDataLoader;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryContent;
import so.plotline.insights.Models.ThumbnailSettings;
import so.plotline.insights.R;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {
    /**
     * Mutated in place by reorderStories, so the widget content and any dialog given this list see
     * the same order.
     */
    public List<Story> stories;
    public ThumbnailSettings settings;

    // Map of StoryId to the index of the slide that has been viewed
    public Map<String, Integer> storyIndexes = new HashMap<>();

    /**
     * Called by StoryDialog after it closes; the adapter passes a lambda that reruns
     * reorderStories.
     */
    public interface StoryDismissListener {
        void onDismiss();
    }

    public StoriesAdapter(StoryContent widgetContent) {
        super();
        this.stories = widgetContent.stories;
        this.settings = widgetContent.settings;
        // Until the loader's callback arrives, the list keeps its incoming order and storyIndexes
        // stays empty, so every story with slides binds with the unseen border.
        reorderStories();
    }

    @NonNull
    @Override
    public StoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.plotline_story_thumbnail_item, parent, false);
        final StoryViewHolder holder = new StoryViewHolder(view);

        // Half of the inter-story spacing on each side
        int padding = (int)ImageLoader.dpToPx(settings.interStorySpacing) / 2;
        // Vertical padding stays 0, and the two halves add up between neighbours, e.g. 16 dp
        // spacing gives 8 dp per side and 16 dp between two thumbnails; the pixel value is cast
        // before halving, so 45 px becomes 22.
        holder.itemView.setPadding(padding, 0, padding, 0);

        // Set Sizes
        holder.thumbnail.getLayoutParams().width = (int)ImageLoader.dpToPx(settings.thumbnailSize);
        holder.thumbnail.getLayoutParams().height = (int)ImageLoader.dpToPx(settings.thumbnailSize);
        holder.border.getLayoutParams().width = (int)ImageLoader.dpToPx(settings.borderSize);
        holder.border.getLayoutParams().height = (int)ImageLoader.dpToPx(settings.borderSize);
        // The title width is the border size plus 4 dp, added before conversion, e.g. borderSize
        // 70 gives dpToPx(74).
        holder.title.getLayoutParams().width = (int)ImageLoader.dpToPx(settings.borderSize + 4);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull StoryViewHolder holder, int position) {
        Story story = stories.get(position);
        List<Slide> slides = story.slides;

        int index = -1; // this index gives the last slide that has been viewed
        if (storyIndexes.containsKey(story.storyId)) {
            index = storyIndexes.get(story.storyId);
        }

        // the border shows whether the story still has unseen slides
        if (settings.thumbnailType.equals("THUMBNAIL_TYPE_CIRCLE")) {
            // Unseen when the last slide index exceeds the recorded one, e.g. 3 slides with index
            // 1 give 2 > 1 and the unseen border; index 2, or a story with no slides (-1 > -1),
            // gives the seen border.
            Glide.with(holder.border.getContext()).load((slides.size()-1 > index) ? settings.unseenBorderUrl : settings.seenBorderUrl).into(holder.border);
            RequestBuilder<Drawable> thumbnailRequest = Glide.with(holder.thumbnail.getContext()).load(story.thumbnailImg).transform(new CircleCrop());
            thumbnailRequest.into(holder.thumbnail);
            FlowViewFactory.applyTextStyles(holder.title.getContext(), new Layout(), settings.storyTitleStyle, holder.title, story.storyTitle);
        } else if (settings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            // rectangular thumbnails are not rendered
        }

        // position is captured at bind time; reorderStories calls notifyDataSetChanged, which
        // rebinds holders with their new positions.
        holder.itemView.setOnClickListener(v -> {
            Activity activity = ActivityUtils.getActivity(v.getContext());
            // StoryDialog casts the activity to FragmentActivity for its pager adapter, so other
            // activities only get a log line.
            if (activity instanceof FragmentActivity) {
                // Create and show the story dialog
                StoryDialog storyDialog = new StoryDialog(activity, stories, position, settings, storyIndexes, () -> reorderStories());

                // The dialog shares the adapter's list and the current storyIndexes map, and its
                // dismiss callback reorders the row.
                storyDialog.show();
            } else {
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
            }
        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Reorders the stories list to put the unseen stories at the beginning and seen stories at the end.
     */
    public void reorderStories() {
        // The loader gets the current list and reports back a map of story id to last viewed slide
        // index.
        StoryViewDataLoader task = new StoryViewDataLoader(stories, storyViewData -> {
            // Replaces the map reference, so a dialog opened earlier keeps the map it was given.
            storyIndexes = storyViewData;
            List<Story> unseenStories = new ArrayList<>();
            List<Story> seenStories = new ArrayList<>();

            // Each story lands in exactly one group and keeps its relative order, e.g. [A seen, B
            // unseen, C unseen] becomes [B, C, A].
            for (Story story : stories) {
                int index = -1;
                if (storyViewData.containsKey(story.storyId)) {
                    index = storyViewData.get(story.storyId);
                }

                // Same test as the border in onBindViewHolder; a missing record counts as -1, so
                // any story with slides stays unseen.
                if (story.slides.size()-1 > index) {
                    unseenStories.add(story);
                } else {
                    seenStories.add(story);
                }
            }

            // Cleared and refilled rather than replaced, because the widget content and any dialog
            // given this list hold the same list object.
            stories.clear();
            stories.addAll(unseenStories);
            stories.addAll(seenStories);
            notifyDataSetChanged();
        });
        // Runs on AsyncTask's parallel pool rather than the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sizes of these views are set once in onCreateViewHolder; images and title are set on each
     * bind.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public MaterialTextView title;
        public ImageView thumbnail;
        public ImageView border;

        public StoryViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.story_thumbnail);
            border = itemView.findViewById(R.id.story_border);
            title = itemView.findViewById(R.id.story_title);
        }
    }
}
