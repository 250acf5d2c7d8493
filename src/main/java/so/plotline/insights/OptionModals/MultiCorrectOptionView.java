/*
 * Renders one option of a multi-select question as a tappable row with a label and either a
 * checkbox or, when an image source is given, a Glide-loaded image in the checkbox's place.
 * Selection lives in the selected flag, and setIsSelected is the one path that changes it and
 * repaints the row; the row click listener and the checkbox listener both go through it, starting
 * from the unselected look.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import so.plotline.insights.FlowViews.ImageLoader;
import so.plotline.insights.Helpers.ColorHelper;
import so.plotline.insights.R;

public class MultiCorrectOptionView extends LinearLayout {

    public LinearLayout container;
    public TextView optionText;
    public ImageView optionImage;
    public CheckBox checkBox;
    public String optionId;
    public Boolean selected = false;
    public Boolean hasIcon = false;

    public MultiCorrectOptionView(Context context, String clientOptionID, String optionText, String optionImageSrc, int imageHeight) {
        super(context);
        optionId = clientOptionID;

        inflate(getContext(), R.layout.plotline_multi_correct_option_layout, this);
        // An empty source means no image; a null source throws here on isEmpty.
        hasIcon = !optionImageSrc.isEmpty();
        checkBox = (CheckBox) findViewById(R.id.checkbox);
        optionImage = (ImageView) findViewById(R.id.option_image);
        this.optionText = (TextView) findViewById(R.id.option_text);
        container = (LinearLayout) findViewById(R.id.ll_option);

        this.optionText.setText(optionText);
        if (hasIcon) {
            // The pixel height is used both as the Glide override size and as the view's layout
            // height, so the loaded image and its slot match.
            int height = (int) ImageLoader.dpToPx(imageHeight);
            int radius = (int) ImageLoader.dpToPx(2);
            RequestOptions myOptions = new RequestOptions().override(height).fitCenter();
            RoundedCorners roundedCorners = new RoundedCorners(radius);
            Glide.with(context).load(optionImageSrc).apply(myOptions).transform(roundedCorners).into(optionImage);
            optionImage.getLayoutParams().height = height;
            // With an image the checkbox is hidden, so selection then shows only through the row
            // background and border.
            checkBox.setVisibility(GONE);
        } else {
            optionImage.setVisibility(GONE);
        }
        setIsSelected(selected);
        container.setOnClickListener(v -> {
            setIsSelected(!selected);
        });
        // setIsSelected calls checkBox.setChecked, which re-enters this listener only when the
        // checked state actually changes; the second call finds the box already in the requested
        // state, so the row is repainted twice but the loop stops.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setIsSelected(isChecked);
        });
    }

    /**
     * Returns the option's own flag, which shadows View.isSelected and is independent of the
     * View's built-in selected state.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Colors are re-read from ColorHelper keys, with resource fallbacks, on every call. A selected
     * row draws its border in the text color; an unselected row uses the border color and also
     * sets the label text color.
     */
    public void setIsSelected(Boolean isSelected) {
        this.selected = isSelected;
        int textColor = ColorHelper.getColor(getContext(), ColorHelper.optionTextKey, R.color.plotline_option_text);
        int borderColor = ColorHelper.getColor(getContext(), ColorHelper.optionBorderKey, R.color.plotline_option_border);
        int bgColor = ColorHelper.getColor(getContext(), ColorHelper.optionBackgroundKey, R.color.plotline_option_background);
        if (isSelected) {
            checkBox.setChecked(true);
            container.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbgselected, textColor, 1, bgColor));
            ColorHelper.tintCheckBox(checkBox, textColor);
        } else {
            checkBox.setChecked(false);
            optionText.setTextColor(textColor);
            container.setBackground(ColorHelper.getBorderedDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, bgColor));
            ColorHelper.tintCheckBox(checkBox, textColor);
        }
    }

    public String getOptionId() {
        return optionId;
    }
}
