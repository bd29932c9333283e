/*
 * RecyclerView adapter that inflates footerlist_row for each row, binds one StringPair into the
 * row's TextView, and forwards taps to the listener given in the constructor.
 */
package garritra.com.osiris.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import garritra.com.osiris.R;
import garritra.com.osiris.callback.FooterClickListener;
import garritra.com.osiris.config.AppUtils;
import garritra.com.osiris.model.StringPair;

import java.util.List;

/**
 * Footer links. Each label shows item.first URL-decoded, and a tap reports the row position and
 * item.second through FooterClickListener.onItemClick. items must be non-null before
 * getItemCount is called.
 */
public class FooterListAdapter extends RecyclerView.Adapter<FooterListAdapter.FooterViewHolder> {

    List<StringPair> items = null;
    FooterClickListener clickListener;

    public FooterListAdapter(List<StringPair> items, FooterClickListener listener){
        this.items = items;
        this.clickListener = listener;
    }

    @Override
    public FooterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footerlist_row, parent,false);
        return new FooterViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(final FooterViewHolder holder, final int position) {
        // The click listener captures this bind's position and item. A tap therefore reports the
        // values from the holder's latest bind, and setItems forces every row to rebind through
        // notifyDataSetChanged.
        final StringPair item = items.get(position);
        holder.label.setText(AppUtils.decodeUrl(item.getFirst()));
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position, item.getSecond());
            }
        });
    }


    public void setItems(List<StringPair> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public FooterViewHolder(View itemView) {
            super(itemView);
            // The label is looked up once per holder and reused on every later bind.
            label = itemView.findViewById(R.id.footer_row_item);
        }
    }
}
