/*
 * Playback and navigation commands for a story player; StoryDialog implements all of them.
 */
package so.plotline.insights.FlowViews.Stories;

public interface StoryControls {
    void next();
    void previous();
    void nextStory();
    void previousStory();
    void pause();
    void resume();
    void close();
    void hold();
    void handleAction();
}
