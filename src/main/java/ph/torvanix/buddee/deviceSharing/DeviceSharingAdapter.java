/*
 * Binds a list of SharedDeviceModel items to rows of the device_row_item layout, showing each
 * device's name, user email and device ID, and passes taps on a row's power button to a listener
 * set by the host screen. On a tap, that row's device fields are packed into a JSONObject under
 * the keys room_name, status, parentID, childID and deviceID, and handed over with the row
 * position through onButtonClickListner. Rows are recycled: a freshly inflated row keeps a
 * ViewHolder in its tag, so later binds skip the view lookups. When no listener has been set,
 * power taps do nothing.
 */
package ph.torvanix.buddee.deviceSharing;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.SharedDeviceModel;

public class DeviceSharingAdapter extends ArrayAdapter<SharedDeviceModel> {
    private ArrayList<SharedDeviceModel> dataSet;
    Context mContext;
    private int lastPosition = -1;
    customButtonListener customListener;
    /**
     * Callback for power-button taps; it receives the tapped row's position and a JSON copy of
     * that row's device fields.
     */
    public interface customButtonListener {
        public void onButtonClickListner(int position, JSONObject values);
    }

    /**
     * The click handler reads this field at tap time, so a listener set after rows are already on
     * screen still gets their taps.
     */
    public void setCustomButtonListener(customButtonListener listener) {
        this.customListener = listener;
    }



    // View lookup cache
    private static class ViewHolder {
        TextView txtDeviceName;
        TextView txtUserEmail;
        TextView txtHiddenID;
        ImageButton btnPower;
        ImageView imgAC;
    }

    /**
     * The list goes to ArrayAdapter, so getItem reads from the same list object the caller passed
     * in; the layout id matches the one getView inflates.
     */
    public DeviceSharingAdapter(ArrayList<SharedDeviceModel> data, Context context) {
        super(context, R.layout.device_row_item, data);
        this.dataSet = data;
        this.mContext=context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final SharedDeviceModel SharedDeviceModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Only a new row is inflated and searched for its child views; a recycled row takes the
        // ViewHolder it stored in its tag the first time.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.device_row_item, parent, false);
            viewHolder.imgAC = (ImageView) convertView.findViewById(R.id.imgAC);
            viewHolder.txtDeviceName = (TextView) convertView.findViewById(R.id.txtDeviceName);
            // The user email is shown in the view whose id is txtStatus.
            viewHolder.txtUserEmail = (TextView) convertView.findViewById(R.id.txtStatus);
            viewHolder.txtHiddenID = (TextView) convertView.findViewById(R.id.txtHiddenID);
            viewHolder.btnPower = (ImageButton) convertView.findViewById(R.id.btnPower);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        viewHolder.txtDeviceName.setText(SharedDeviceModel.getDeviceName());
        viewHolder.txtUserEmail.setText(SharedDeviceModel.getUserEmail());
        viewHolder.txtHiddenID.setText(SharedDeviceModel.getDeviceID());

        String.valueOf(getItem(position));

        // A fresh listener is set on every bind and replaces the one from the row's previous item,
        // so a recycled row reports its current position and device.
        viewHolder.btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customListener != null) {
                    JSONObject deviceDetails = new JSONObject();
                    try {
                        deviceDetails.put("room_name", SharedDeviceModel.getDeviceName());
                        deviceDetails.put("status", SharedDeviceModel.getStatus());
                        deviceDetails.put("parentID", SharedDeviceModel.getParentID());
                        deviceDetails.put("childID", SharedDeviceModel.getChildID());
                        deviceDetails.put("deviceID", SharedDeviceModel.getDeviceID());
                    } catch (Exception e) {
                        Log.d("BDDeviceSharingAdapter", "ERROR: " + e.toString());
                    }

                    Log.d("BDDeviceSharingAdapter", "Position: " + position + " - Values: " + deviceDetails.toString());
                    customListener.onButtonClickListner(position,deviceDetails);
                }

            }
        });

        return result;
    }
}
