/*
 * Shows Realm Location results as list rows, each with the location's name and address. Inflated
 * rows keep a ViewHolder in their tag, so a recycled row is rebound without another findViewById
 * lookup. Each row's radio button is hidden when the row is inflated.
 */
package ph.torvanix.buddee.drawer;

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

public class DrawerCustomAdapter extends ArrayAdapter<Location> implements View.OnClickListener{

    /**
     * The same Realm results are also passed to the ArrayAdapter superclass, and getItem reads
     * from that copy.
     */
    private RealmResults<Location> dataSet;
    RadioButton selected= null;
    Context mContext;
    /**
     * -1 stands for "no row selected". Nothing in this class assigns it, so getSelectedPos returns
     * -1.
     */
    private int selectedPos = -1;

    // View lookup cache
    private static class ViewHolder {
        TextView locName;
        TextView locDetails;
        RadioButton radio;
    }

    public DrawerCustomAdapter(RealmResults<Location> data, Context context) {
        super(context, R.layout.location_list_row, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // Expects the clicked view's tag to hold the row position as an Integer.
        int position=(Integer) v.getTag();
        Location object=getItem(position);


    }

    public int getSelectedPos() {
        return selectedPos;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Location locationItem =getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is stored in the tag. Otherwise the cached holder is reused.
        if (convertView == null) {
            Log.d("CHECKPOINT", "1");


            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.location_list_row, parent, false);
            viewHolder.locName = (TextView) convertView.findViewById(R.id.locationName);
            viewHolder.locDetails = (TextView) convertView.findViewById(R.id.locationDetails);

            // Hidden only at inflate time; a recycled row keeps whatever visibility its radio
            // button already has.
            viewHolder.radio = (RadioButton) convertView.findViewById(R.id.radioselect);
            //Default visibility of radiobutton = INVISIBLE
            viewHolder.radio.setVisibility(View.INVISIBLE);


            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }


        // Bound on every call, because a recycled row still shows the previous item's text.
        viewHolder.locName.setText(locationItem.getName());
        viewHolder.locDetails.setText(locationItem.getAddress());


        return result;
    }
}
