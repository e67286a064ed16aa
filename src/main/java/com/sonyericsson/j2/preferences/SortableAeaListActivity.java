package com.sonyericsson.j2.preferences;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.R;
import com.sonyericsson.j2.content.Aea;

import java.util.List;

/**
 * List activity to sort AEAs
 */
public abstract class SortableAeaListActivity extends ListActivity {

    private List<Aea> aeaList;

    private ArrayAdapter<Aea> adapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must supply a TouchListView as the list, because getListView() is cast to
        // TouchListView below.
        setContentView(R.xml.sort_aea_preferences);

        // Set the list adapter with our loaded AEA list
        aeaList = getAeaList();
        adapter = new AeaAdapter(aeaList);
        setListAdapter(adapter);

        // Add the drop listener for changing the order
        TouchListView tlv = (TouchListView) getListView();
        tlv.setDropListener(onDrop);
    }

    private TouchListView.DropListener onDrop = new TouchListView.DropListener() {

        public void drop(int from, int to) {

            // Entries between from and to shift one step toward from, then the moved entry is
            // placed at to. Each shifted entry's new index is saved as it moves. For example,
            // [A,B,C,D] with from 1 and to 3 becomes [A,C,D,B].
            Aea movedAea = aeaList.get(from);

            if (from < to) {
                for (int i = from; i < to; i++) {
                    Aea aea = aeaList.get(i + 1);
                    aeaList.set(i, aea);
                    setAeaOrder(aea, i);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Aea aea = aeaList.get(i - 1);
                    aeaList.set(i, aea);
                    setAeaOrder(aea, i);
                }
            }

            aeaList.set(to, movedAea);
            setAeaOrder(movedAea, to);

            // Refresh the AEA data
            getAhaEngine().refreshAeaData();

            // After the orders are saved, the list is reloaded and a new adapter is set, so the
            // shown order comes from the stored settings.
            aeaList = getAeaList();

            adapter = new AeaAdapter(aeaList);
            setListAdapter(adapter);
        }
    };

    class AeaAdapter extends ArrayAdapter<Aea> {

        public AeaAdapter(List<Aea> aeaList) {
            super(SortableAeaListActivity.this, R.xml.tlv_row, aeaList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused, and only its label is rewritten.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.xml.tlv_row, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.label);
            label.setText(getItem(position).getName());
            return row;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEnabled(int position) {
            // Rows cannot be clicked or selected; reordering happens only through the drop
            // listener.
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Gets the list of AEAs to show
     *
     * @return list of AEAs
     */
    protected abstract List<Aea> getAeaList();

    /**
     * Sets the order for a specific AEA
     *
     * @param aea the AEA
     * @param order the position to set
     */
    protected abstract void setAeaOrder(Aea aea, int order);

    /**
     * Convenience method for getting the aha engine
     *
     * @return the aha engine
     */
    protected AhaEngine getAhaEngine() {
        return ((Aha)getApplicationContext()).getAhaEngine();
    }

}
