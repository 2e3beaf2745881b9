/*
 * Shows each abbreviation of a caller-owned list as one checkbox row and keeps the list's checked
 * flags in step with the boxes. The list is held by reference, not copied, so the screen that
 * created the adapter sees every tick and can act on the checked entries later.
 */
package abk.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class AbbreviationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public MyViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The entry is replaced with a new abbreviation holding the same key and
                    // value, with only the flag taken from the box; the holder's current adapter
                    // position picks which entry is replaced.
                    mDataset.set(getAdapterPosition(),new abbreviation(mDataset.get(getAdapterPosition()).key,mDataset.get(getAdapterPosition()).value,isChecked));
                }
            });
        }
    }

    private ArrayList<abbreviation> mDataset;
    public AbbreviationAdapter(ArrayList<abbreviation> myDataset) {
        mDataset = myDataset;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.abbreviation_list_row, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder item_holder = (MyViewHolder) holder;
        // Key and value are joined with "===", e.g. brb and be right back show as "brb===be right
        // back".
        item_holder.checkBox.setText(mDataset.get(position).key+"==="+mDataset.get(position).value);
        item_holder.checkBox.setChecked(mDataset.get(position).checked);
    }
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
