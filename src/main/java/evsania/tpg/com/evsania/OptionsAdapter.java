package evsania.tpg.com.evsania;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import evsania.tpg.com.evsania.data.OptionItem;

/**
 * Binds a list of OptionItem to OptionItemView rows. Every row shares the same labelView and
 * layout resource.
 */
public class OptionsAdapter extends WearableListView.Adapter {

    private final Context mContext;
    private final List<OptionItem> mOptions;
    private View labelView;
    private int layoutRes;

    public OptionsAdapter(Context context, List<OptionItem> data, View labelView, int layoutRes) {
        mContext = context;
        mOptions = data;
        this.labelView = labelView;
        this.layoutRes = layoutRes;
    }

    // Create new views for list items
    // (invoked by the WearableListView's layout manager)
    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Casting the parent assumes this adapter is only attached to a WearableListView.
        return new WearableListView.ViewHolder(new OptionItemView(mContext,(WearableListView) parent,labelView,layoutRes));
    }

    // Replace the contents of a list item
    // Instead of creating new views, the list tries to recycle existing ones
    // (invoked by the WearableListView's layout manager)
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder,
                                 int position) {
        OptionItemView optionItemView = (OptionItemView) holder.itemView;
        // The position is stored on the view because row 0 alone controls the labelView fade.
        optionItemView.setTag(position);
        optionItemView.setPosition(position);
        optionItemView.setOptionItem(mOptions.get(position));
    }

    // Return the size of your dataset
    // (invoked by the WearableListView's layout manager)
    @Override
    public int getItemCount() {
        return mOptions.size();
    }
}
