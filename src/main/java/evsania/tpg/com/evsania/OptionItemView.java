/*
 * Displays one OptionItem as a row of a WearableListView, with an image and a text coloured by
 * whether the item is enabled. The adapter calls setPosition and setOptionItem when binding. As
 * rows scroll, the list calls the center-proximity callbacks, which scale and fade the image and
 * show the shared label only while the first row is centred. A click toggles the item, which saves
 * its preference and notifies its listener, and then redraws from the new state.
 */
package evsania.tpg.com.evsania;

import android.content.Context;
import android.graphics.Typeface;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import evsania.tpg.com.evsania.data.OptionItem;

public class OptionItemView extends FrameLayout implements WearableListView.OnCenterProximityListener,View.OnClickListener {
    public View  labelView = null;
    private CircledImageView image = null;
    private TextView text = null;
    private int position = -1;
    private OptionItem optionItem = null;
    private boolean centered = false;
    private WearableListView parent = null;
    private boolean enabled = true;

    /**
     * layoutRes must contain views with the ids image and text, and is inflated straight into this
     * frame.
     */
    public OptionItemView(Context context,WearableListView parent, View labelView, int layoutRes) {
        super(context);
        inflate(context, layoutRes, this);
        image = findViewById(R.id.image);
        text = findViewById(R.id.text);
        this.labelView = labelView;
        this.parent = parent;

        setOnClickListener(this);
    }

    /**
     * This flag lives only in this view; row colours follow optionItem.isEnabled instead.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOptionItem(OptionItem item){
        optionItem = item;
        if (optionItem.getStateImageResourceId() != OptionItem.NO_IMAGE){
            image.setVisibility(View.VISIBLE);
            image.setImageResource(optionItem.getStateImageResourceId());
            image.setCircleBorderColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));
        }else{
            // With no image, the text moves to the left edge and becomes 18sp, bold and fully
            // opaque. The white set here is replaced below by grey when the item is disabled.
            image.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (LayoutParams) text.getLayoutParams();
            params.setMargins(0,params.topMargin,params.rightMargin,params.bottomMargin);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            text.setTextColor(getResources().getColor(android.R.color.white));
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setAlpha(1);
        }
        text.setText(optionItem.getStateText());
        text.setTextColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));

    }

    @Override
    public void onCenterPosition(boolean b) {
        centered = true;
        // The adapter hands the same label view to every row, so it fades in only while row 0 is
        // centred and fades out when row 0 leaves the centre.
        if (position == 0 && labelView != null) {
            labelView.animate().alpha(1);
        }

        // getStateText reloads the stored preference, so re-reading the text picks up changes made
        // elsewhere.
        text.setText(optionItem.getStateText());

        if (optionItem.getStateImageResourceId() != OptionItem.NO_IMAGE){
            // A centred image is full size and opaque; off centre it shrinks to 0.8 scale and half
            // alpha.
            image.animate().scaleX(1f).scaleY(1f).alpha(1);
        }

        if (optionItem!= null){
            optionItem.centered();
        }
    }

    @Override
    public void onNonCenterPosition(boolean b) {
        centered = false;
        if (position == 0 && labelView != null) {
            labelView.animate().alpha(0);
        }
        text.setText(optionItem.getStateText());
        if (optionItem.getStateImageResourceId() != OptionItem.NO_IMAGE){
            image.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.5f);
        }
    }

    @Override
    public void onClick(View view) {
        // toggle flips and saves the state before the redraw, so the image and text below show the
        // new value.
        optionItem.toggle();
        if (optionItem.getStateImageResourceId() != OptionItem.NO_IMAGE){
            image.setVisibility(View.VISIBLE);
            image.setImageResource(optionItem.getStateImageResourceId());
            image.setCircleBorderColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));
        }else{
            image.setVisibility(View.GONE);
        }
        text.setText(optionItem.getStateText());
        text.setTextColor(getResources().getColor(optionItem.isEnabled() ? android.R.color.white : android.R.color.darker_gray));
        optionItem.getPrefName();
    }

    public void setPosition(int position){
        this.position = position;
    }
}
