/*
 * Shows a widget's stories as a full-width, wrap-height RecyclerView scrolling horizontally,
 * backed by a StoriesAdapter built from the widget's StoryContent.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.StoryContent;
import so.plotline.insights.Models.Widget;

public class StoriesView extends RecyclerView {

    public StoriesView(@NonNull Context context, Widget w) {
        super(context);
        StoryContent widgetContent = w.content;
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts its reorder in its constructor, so the row may redraw once view
        // records load.
        StoriesAdapter storiesAdapter = new StoriesAdapter(widgetContent);
        this.setAdapter(storiesAdapter);
    }
}
