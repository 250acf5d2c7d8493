/*
 * Holds video player options for a campaign: control image URLs, autoplay, repeat and mute flags,
 * and picture-in-picture sizes. The no-argument constructor gives the defaults. The JSON
 * constructor sets the same defaults and then overwrites them from the settings object, so any
 * field the JSON does not supply keeps its default. needsResize, videoWidth and videoHeight are
 * never read from JSON here.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSettings {
    public Boolean autoplay, repeat;
    public String playButtonUrl, pauseButtonUrl, unmuteUrl, muteUrl;
    public Boolean defaultMute;
    public Boolean isBackground;
    public String minimizeUrl, expandUrl, closeButtonUrl;
    public int pipWidth, minPipIconSize, maxPipIconSize, pipIconMargin;

    public Boolean needsResize;
    public int videoWidth, videoHeight;

    /**
     * Defaults are autoplay and repeat on, sound not muted, no background mode and empty control
     * URLs. The picture-in-picture view is 200 wide, with icon sizes from 36 to 40 and a margin of
     * 10.
     */
    public PlayerSettings() {
        autoplay = repeat = true;
        playButtonUrl = pauseButtonUrl = muteUrl = unmuteUrl = "";
        defaultMute = false;
        isBackground = false;
        minimizeUrl = expandUrl = closeButtonUrl = "";
        pipWidth = 200;

        minPipIconSize = 36;
        maxPipIconSize = 40;
        pipIconMargin = 10;

        needsResize = true;
        videoWidth = videoHeight = 0;
    }

    public PlayerSettings(JSONObject videoSettingsJson) {
        autoplay = repeat = true;
        playButtonUrl = pauseButtonUrl = muteUrl = unmuteUrl = "";
        defaultMute = false;
        isBackground = false;
        minimizeUrl = expandUrl = closeButtonUrl = "";
        pipWidth = 200;

        minPipIconSize = 36;
        maxPipIconSize = 40;
        pipIconMargin = 10;

        needsResize = true;
        videoWidth = videoHeight = 0;

        // The first seven keys are required and are read in order. A missing one throws, the catch
        // swallows it, and every later field keeps its default. For example, if "repeat" is
        // absent, autoplay still comes from the JSON, but the URLs, the mute flag and the
        // picture-in-picture sizes stay as set above.
        try {
            autoplay = videoSettingsJson.getBoolean("autoplay");
            repeat = videoSettingsJson.getBoolean("repeat");
            playButtonUrl = videoSettingsJson.getString("playButtonUrl");
            pauseButtonUrl = videoSettingsJson.getString("pauseButtonUrl");
            muteUrl = videoSettingsJson.getString("muteUrl");
            unmuteUrl = videoSettingsJson.getString("unmuteUrl");
            defaultMute = videoSettingsJson.getBoolean("defaultMute");
            // Optional keys are guarded by has(), so leaving them out neither throws nor stops the
            // reads after them.
            if (videoSettingsJson.has("isBackground")) {
                isBackground = videoSettingsJson.getBoolean("isBackground");
            }

            if (videoSettingsJson.has("minimizeUrl")) {
                minimizeUrl = videoSettingsJson.getString("minimizeUrl");
            }
            if (videoSettingsJson.has("expandUrl")) {
                expandUrl = videoSettingsJson.getString("expandUrl");
            }
            if (videoSettingsJson.has("closeButtonUrl")) {
                closeButtonUrl = videoSettingsJson.getString("closeButtonUrl");
            }

            if (videoSettingsJson.has("pipWidth")) {
                pipWidth = videoSettingsJson.getInt("pipWidth");
            }

            if (videoSettingsJson.has("minPipIconSize")) {
                minPipIconSize = videoSettingsJson.getInt("minPipIconSize");
            }
            if (videoSettingsJson.has("maxPipIconSize")) {
                maxPipIconSize = videoSettingsJson.getInt("maxPipIconSize");
            }
            if (videoSettingsJson.has("pipIconMargin")) {
                pipIconMargin = videoSettingsJson.getInt("pipIconMargin");
            }
        } catch (JSONException ignored) {}
    }
}
