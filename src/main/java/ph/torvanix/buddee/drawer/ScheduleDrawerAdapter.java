/*
 * Shows a list of ScheduleListModel rows, each with a template icon, a schedule name, a start time
 * and an end time. Rows follow the ViewHolder pattern: a row's views are looked up once when it is
 * inflated, kept in its tag, and rebound to the current item on every getView call.
 */
package ph.torvanix.buddee.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.model.ScheduleListModel;

public class ScheduleDrawerAdapter extends ArrayAdapter<ScheduleListModel>  implements View.OnClickListener{

    /**
     * The same list is also passed to the ArrayAdapter superclass, and getItem reads from that.
     */
    private ArrayList<ScheduleListModel> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        ImageView templateIcon;
        TextView txtName;
        TextView txtStartTime;
        TextView txtEndTime;
        TextView txtStatus;
    }

    public ScheduleDrawerAdapter(ArrayList<ScheduleListModel> data, Context context) {
        super(context, R.layout.schedule_row_item, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // Expects the clicked view's tag to hold the row position as an Integer.
        int position=(Integer) v.getTag();
        Object object=getItem(position);
        ScheduleListModel dataModel=(ScheduleListModel)object;


    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ScheduleListModel dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Inflates and caches the views only when there is no recycled row; otherwise the holder
        // comes from the row's tag.
        if (convertView == null) {


            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.schedule_row_item, parent, false);
            viewHolder.templateIcon = (ImageView) convertView.findViewById(R.id.tmpicon);
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.txtStartTime = (TextView) convertView.findViewById(R.id.txtStartTime);
            viewHolder.txtEndTime = (TextView) convertView.findViewById(R.id.txtEndTime);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // getTemplateIcon supplies a drawable resource id. The icon and the three texts are reset
        // on every call so that recycled rows show no stale data.
        viewHolder.templateIcon.setImageResource(dataModel.getTemplateIcon());
        viewHolder.txtName.setText(dataModel.getSchedName());
        viewHolder.txtStartTime.setText(dataModel.getStartTime());
        viewHolder.txtEndTime.setText(dataModel.getEndTime());



        return result;
    }
}
