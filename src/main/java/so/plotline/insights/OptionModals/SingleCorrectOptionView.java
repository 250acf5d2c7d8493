/*
 * Renders one option of a single-choice question as a tappable row with a label and either a
 * circle indicator or, when an image source is given, a Glide-loaded image. The first tap paints
 * the selected look and, 500 ms later, reports the option's client id through OptionClickListener;
 * the clicked flag makes that report happen at most once per view.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.R;

public class SingleCorrectOptionView extends LinearLayout {
    public interface OptionClickListener {
        /**
         * Receives the client option id passed to the constructor.
         */
        void onOptionClicked(String clientOptionId);
    }

    public LinearLayout container;
    public TextView optionText;
    public ImageView optionImage;
    public TextView checkIndicator;
    public Boolean hasIcon;
    /**
     * Once a tap sets it, nothing in this class resets it, so setState can repaint the row but
     * cannot re-enable reporting.
     */
    public Boolean clicked = false;

    public SingleCorrectOptionView(Context context, final String clientOptionId, String optionText, String optionImageSrc, int imageHeight, final OptionClickListener optionClickListener) {
        super(context);

        inflate(getContext(), R.layout.plotline_single_correct_option_layout, this);
        // An empty source means no image; a null source throws here on isEmpty.
        hasIcon = !optionImageSrc.isEmpty();
        checkIndicator = (TextView) findViewById(R.id.checkbox);
        optionImage = (ImageView) findViewById(R.id.option_image);
        this.optionText = (TextView) findViewById(R.id.option_text);
        container = (LinearLayout) findViewById(R.id.ll_option);

        this.optionText.setText(optionText);
        if (hasIcon) {
            int height = (int) ImageLoader.dpToPx(imageHeight);
            int radius = (int) ImageLoader.dpToPx(2);
            RequestOptions myOptions = new RequestOptions().override(height).fitCenter();
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            Glide.with(context).load(optionImageSrc).apply(myOptions).transform(roundedCorners).into(optionImage);
            optionImage.getLayoutParams().height = height;
            // With an image the circle indicator is hidden, so selection shows only through the
            // row background and border.
            checkIndicator.setVisibility(GONE);
        } else {
            optionImage.setVisibility(GONE);
        }
        setState("UNSELECTED");
        container.setOnClickListener(v -> {
            // a second tap on this option reports nothing more
            if (clicked) return;
            clicked = true;
            setState("SELECTED");
            // A Handler built without a Looper binds to the current thread's looper; click
            // listeners run on the main thread, so the callback runs there too, after the selected
            // look has been on screen for 500 ms.
            Handler handler = new Handler();
            handler.postDelayed(() -> optionClickListener.onOptionClicked(clientOptionId), 500);
        });
    }

    /**
     * Any value other than "SELECTED" paints the unselected look: an outlined circle, the
     * configured border color and the label text color. The selected look fills the circle and
     * draws the border in the text color.
     */
    public void setState(String state) {
        int textColor = ColorHelper.getColor(getContext(), ColorHelper.optionTextKey, R.color.plotline_option_text);
        int borderColor = ColorHelper.getColor(getContext(), ColorHelper.optionBorderKey, R.color.plotline_option_border);
        int bgColor = ColorHelper.getColor(getContext(), ColorHelper.optionBackgroundKey, R.color.plotline_option_background);
        if (state.equals("SELECTED")) {
            checkIndicator.setBackground(ColorHelper.getTintedDrawable(getContext(), R.drawable.plotline_circle_filled, textColor));
            container.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, textColor, 1, bgColor));
        } else {
            optionText.setTextColor(textColor);
            checkIndicator.setBackground(ColorHelper.getOutlinedDrawable(getContext(), R.drawable.plotline_circle, textColor, 1));
            container.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, bgColor));
        }
    }
}
