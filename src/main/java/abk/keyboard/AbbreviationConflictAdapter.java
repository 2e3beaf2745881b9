/*
 * Lists abbreviations whose imported value differs from the stored one, one checkbox per conflict,
 * and records in the shared list which ones the user wants to overwrite. The list is held by
 * reference, so the code that built it reads the checked flags when the user confirms.
 */
package abk.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class AbbreviationConflictAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;
        public MyViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            // Ticked before the listener is attached, so this default writes nothing back; binding
            // then sets the box from the entry's own flag.
            checkBox.setChecked(true);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Key, old value and new value are carried over unchanged; only the checked
                    // flag follows the box.
                    mDataset.set(getAdapterPosition(),new ConflictAbbreviation(mDataset.get(getAdapterPosition()).key,mDataset.get(getAdapterPosition()).value_old
                            ,mDataset.get(getAdapterPosition()).value_new,isChecked));
                }
            });

        }
    }

    private ArrayList<ConflictAbbreviation> mDataset;
    public AbbreviationConflictAdapter(ArrayList<ConflictAbbreviation> myDataset) {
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
        // E.g. key brb stored as be right back and imported as be back shows "brb=be right back
        // Replace with be back".
        item_holder.checkBox.setText(mDataset.get(position).key+"="+mDataset.get(position).value_old+" Replace with "+mDataset.get(position).value_new);
        item_holder.checkBox.setChecked(mDataset.get(position).checked);
    }
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

}
