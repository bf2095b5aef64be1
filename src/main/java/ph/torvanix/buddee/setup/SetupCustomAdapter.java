/*
 * Adapts Realm Location results into list rows that show a name, an address and a radio button,
 * allowing one chosen row. selectedPos is the single record of the choice, with -1 meaning none,
 * and callers read it through getSelectedPos. Because list views recycle rows, getView sets each
 * radio from selectedPos every time it binds. The selected field remembers the radio now checked,
 * so a new click can uncheck it.
 */
package ph.torvanix.buddee.setup;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import io.realm.RealmResults;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.Location;

public class SetupCustomAdapter extends ArrayAdapter<Location> implements View.OnClickListener {

    /**
     * Kept alongside the ArrayAdapter's own copy; rows are read through getItem.
     */
    private RealmResults<Location> dataSet;
    Context mContext;
    /**
     * -1 until the user taps a radio; it only ever changes in the radio listener.
     */
    private int selectedPos = -1;

    public int getSelectedPos() {
        return selectedPos;
    }

    // View lookup cache
    private static class ViewHolder {
        TextView locName;
        TextView locDetails;
        RadioButton radio;
    }

    public SetupCustomAdapter(RealmResults<Location> data, Context context) {
        super(context, R.layout.location_list_row, data);
        this.dataSet = data;
        this.mContext = context;

    }

    @Override
    public void onClick(View v) {

        int position = (Integer) v.getTag();
        getItem(position);

    }

    /**
     * The radio view last checked, used only to uncheck it when another row is picked; it is
     * refreshed whenever the chosen row is bound again.
     */
    RadioButton selected = null;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Location dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Inflates and caches child lookups only for a new row; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.location_list_row, parent, false);
            viewHolder.locName = (TextView) convertView.findViewById(R.id.locationName);
            viewHolder.locDetails = (TextView) convertView.findViewById(R.id.locationDetails);
            viewHolder.radio = (RadioButton) convertView.findViewById(R.id.radioselect);

            result = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Set again on every bind so the listener captures this call's position and dataModel, not
        // those of the row the view first showed.
        viewHolder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one radio button stays checked at a time
                if (selected != null) {
                    selected.setChecked(false);
                }

                Log.d("POSITION", String.valueOf(position));
                Log.d("LocationList NAME", dataModel.getName());
                // getView restores the checked state from selectedPos when a row is bound.
                viewHolder.radio.setChecked(true);
                // Recording the position lets getView check the right row after scrolling, even if
                // the view held in selected has been reused.
                selectedPos = position;
                selected = viewHolder.radio;
            }
        });
        viewHolder.locName.setText(dataModel.getName());
        viewHolder.locDetails.setText(dataModel.getAddress());
        // Restores the choice on each bind: with selectedPos 2, row 2 is checked and a view
        // recycled from row 2 to row 7 is cleared.
        viewHolder.radio.setChecked(position == selectedPos);
        if (position == selectedPos) {
            // Refreshes the reference when the chosen row is rebound, so the next pick unchecks
            // the view now on screen.
            selected = viewHolder.radio;
        }


        return result;
    }
}
