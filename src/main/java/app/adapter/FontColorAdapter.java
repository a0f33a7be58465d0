/*
 * Shows a list of color swatches whose colors come from NamedItem labels, with one selected swatch
 * at a time. A swatch click moves the selected flag on the shared list, reports the label to a
 * ColorSelectionListener, and rebinds the old and new swatches. The selected swatch is drawn with
 * no top margin and the others with a margin taken from a dimension resource.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briderio.blurimagevideo.R;

import java.util.ArrayList;

import app.blur.model.NamedItem;

public class FontColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<NamedItem> colors;
    private boolean applyTopMargin = true;

    private ColorSelectionListener listener;

    /**
     * Index of the selected color, where -1 means none is selected.
     */
    private int selectedIndex;

    public interface ColorSelectionListener{
        void onColorSelected(String color);
    }


    public FontColorAdapter(ArrayList<NamedItem> colors, int selectedIndex, ColorSelectionListener listener) {
        this.colors = colors;
        this.listener = listener;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final NamedItem colorNamedItem = colors.get(position);

        ColorViewHolder colorViewHolder = (ColorViewHolder)holder;
        // The label must be a color string that Color.parseColor accepts, such as "#FF0000". The
        // position is stored as the view's tag for the click handler.
        colorViewHolder.colorLabel.setBackgroundColor(Color.parseColor(colorNamedItem.label));
        colorViewHolder.colorLabel.setTag(position);

        LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams)colorViewHolder.colorLabel.getLayoutParams();
        if(applyTopMargin) {
            if (colorNamedItem.selected) {
                lp.topMargin = 0;
            } else {
                lp.topMargin = (int) colorViewHolder.colorLabel.getContext().getResources().getDimension(R.dimen.font_color_list_item_margin_top);
            }
        }
        colorViewHolder.colorLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked position comes from the tag set at bind time. The old flag is
                // cleared only when a color was selected before.
                int oldSelectedIndex = selectedIndex;
                selectedIndex = (int)view.getTag();

                if(oldSelectedIndex != -1) {
                    colors.get(oldSelectedIndex).selected = false;
                }

                colors.get(selectedIndex).selected = true;

                if(FontColorAdapter.this.listener != null) {
                    FontColorAdapter.this.listener.onColorSelected(colors.get(selectedIndex).label);
                }

                // Both rows are rebound so their top margins swap.
                notifyItemChanged(oldSelectedIndex);
                notifyItemChanged(selectedIndex);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FontColorAdapter.ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.font_color_list_item, parent, false));
    }

    private class ColorViewHolder extends RecyclerView.ViewHolder {
        TextView colorLabel;
        View root;

        ColorViewHolder(View itemView) {
            super(itemView);
            this.colorLabel = itemView.findViewById(R.id.txt_color);
            this.root = itemView;
        }
    }
}
