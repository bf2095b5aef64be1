/*
 * Turns a list of maps, each from an item type to its objects, into list positions where every
 * non-empty type gets one header position followed by rows of numberOfCols tiles. getCount walks
 * the data and rebuilds the shared position tables: header positions, each type's inclusive
 * position range and each type's header offset. getItemTypeAtPosition, getItem, isHeaderPosition
 * and getView all read those tables, so getCount must run before them, as an AdapterView does
 * before asking for views. getItem slices a type's list into the objects of one row, and getView
 * renders each object as a SmartPlug tile whose colours, icons and status text follow its power,
 * firmware, Bluetooth, Wi-Fi, shared and stale state. Tiles outside a firmware update carry their
 * row position and column as tags and get the three listeners passed to the constructor.
 */
package ph.torvanix.buddee;

import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ph.torvanix.buddee.ble.SmartPlugs;
import ph.torvanix.buddee.model.PowerState;
import ph.torvanix.buddee.model.SmartPlug;

/**
 * This Adapter takes in a list of item types which then gets translated to a
 * grid layout. Uses grid_item.xml as the grid item's view layout.
 *
 * Each data set (item type) gets a header row, followed by rows of
 * numberOfCols items. Header positions are kept in headerPositions.
 *
 * The aim is to minimize the logic of this class only up to finding,
 * populating, and displaying the found Items (View items see grid_item.xml).
 * (e.g.) Hide/Show Views and change backgrounds.
 */
public class GenericModelAdapter extends ArrayAdapter<Map<String, List<Object>>> {
    /**
     * Tiles per row; must be above zero, because getCount divides by it and getView creates this
     * many tiles in every row, hiding the ones without data.
     */
    int numberOfCols;
    Context mContext;

    /**
     * Replaced in the constructor by the caller's own list rather than a copy, so later changes to
     * that list show up once getCount runs again.
     */
    List<Map<String, List<Object>>> items = new ArrayList<Map<String, List<Object>>>();
    /**
     * Header positions stored as decimal strings and matched through String.valueOf in
     * isHeaderPosition.
     */
    List<String> headerPositions = new ArrayList<String>();
    /**
     * Item type to "from,to", the header position and the last row position, both inclusive;
     * insertion order matters because getItemTypeAtPosition takes the first range that holds a
     * position.
     */
    Map<String, String> itemTypePositionsMap = new LinkedHashMap<String, String>();
    /**
     * Item type to its header position; getItem subtracts it, plus one for the header itself, to
     * get the row index within that type.
     */
    Map<String, Integer> offsetForItemTypeMap = new LinkedHashMap<String, Integer>();

    /**
     * Optional; when null, each header shows the raw item type.
     */
    Map<String, String> sectionHeaderTitles;

    LayoutInflater layoutInflater;

    /**
     * The same three listener instances go on every filled tile; they can tell tiles apart only
     * through the R.id.row and R.id.col tags set in getView.
     */
    View.OnClickListener mItemClickListener;
    View.OnLongClickListener mItemLongClickListener;
    View.OnTouchListener mItemTouchListener;

    /**
     * @param context                   - Activity context
     * @param resource                  - default resource meaning the main grid layout of one row item
     * @param items                     - list of grid rows wherein each row holds items of the same item type
     * @param sectionHeaderTitles       - header titles keyed by item type, or null to use the item type itself
     * @param numberOfCols              - divider for transformation of list (item type + items) {row1, row2, row3...} to items for grid view
     * @param _mItemClickListener       - custom onClickListener
     * @param _mLongItemClickListener   - custom onLongClickListener
     * @param _mItemTouchListener       - custom onTouchListener
     */
    public GenericModelAdapter(Context context, int resource, List<Map<String, List<Object>>> items,
                               Map<String, String> sectionHeaderTitles, int numberOfCols,
                               View.OnClickListener _mItemClickListener,
                               View.OnLongClickListener _mLongItemClickListener,
                               View.OnTouchListener _mItemTouchListener) {

        // ArrayAdapter gets the same list, but getCount and getItem are overridden here, and
        // resource is never used by this getView, which inflates its own layouts.
        super(context, resource, items);

        this.items = items;
        this.numberOfCols = numberOfCols;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mItemClickListener = _mItemClickListener;
        this.mItemLongClickListener = _mLongItemClickListener;
        this.mItemTouchListener = _mItemTouchListener;

        this.sectionHeaderTitles = sectionHeaderTitles;
        this.mContext = context;
    }

    public GenericModelAdapter(Context context, int resource, List<Map<String, List<Object>>> items,
                               int numberOfCols, View.OnClickListener _mItemClickListener,
                               View.OnLongClickListener _mLongItemClickListener,
                               View.OnTouchListener _mItemTouchListener) {

        // Delegates with null titles, so each header shows its item type.
        this(context, resource, items, null, numberOfCols,
                _mItemClickListener, _mLongItemClickListener, _mItemTouchListener);
    }

    /**
     * Custom Adapter's main logic
     *
     * @param pos               -   position of view/item in list
     * @param convertView       -   view
     * @param parent            -   view group
     * @return                  -   header view, or row view holding the grid items of this position
     */
    @Override
    public View getView(final int pos, View convertView, final ViewGroup parent) {

        Log.d("BDDevices","Items to be Displayed - " + items.toString());

        // A fresh view is inflated on every call, for headers and rows alike; convertView is never
        // reused.
        if (isHeaderPosition(pos)) {

            // Inflated with no parent, so layout_ attributes on the root of grid_header_view are
            // not applied.
            View customView = layoutInflater.inflate(R.layout.grid_header_view,null);

            TextView view = (TextView) customView.findViewById(R.id.headerText);

            // A header position lies inside its own type's range, so this returns the type the
            // header belongs to.
            String rowType = getItemTypeAtPosition(pos);

            view.setText(getHeaderForSection(rowType));

            Log.d("BDDevices", "ADDING GRID HEADER - " + getHeaderForSection(rowType));

            return customView;
        }

        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.row_item, null);

            // Any exception while building tiles, such as a non-SmartPlug object or a null row
            // from getItem, is only logged, and the row is returned holding just the tiles added
            // before it.
            try {

                Log.d("xBDTestShared","xPos: " + pos);

                // A one-entry map holding this row's slice; it is null when the position's type is
                // Unknown or absent from every map, which ends in the catch below.
                Map<String, List<Object>> xMap = getItem(pos);

                Log.d("xBDTestShared","xMap: " + xMap.toString());

                List<Object> xList = xMap.get(getItemTypeAtPosition(pos));
                Log.d("xBDTestShared","xList: " + xList.toString());



            /* Using grid layout */
                for (int i = 0; i < numberOfCols; i++) {

                    int colorIndex = (pos-1)*2 + i;

                    FrameLayout frameLayout;
                    // attachToRoot false keeps the tile detached so it can be set up before
                    // addView, while still taking its layout params from linearLayout.
                    frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.grid_item, linearLayout, false);

                    ImageView acIcon = (ImageView) frameLayout.findViewWithTag("image");

                    // A slot is filled only while the row still has objects; the last row of a
                    // type can hold fewer than numberOfCols.
                    if (i < xList.size()) {

                        // Every object in a type's list is cast to SmartPlug; anything else throws
                        // ClassCastException, which the catch below absorbs.
                        SmartPlug mSmartPlug = (SmartPlug) xList.get(i);

                        if (frameLayout != null) {


                            FrameLayout itemContainer   = (FrameLayout) frameLayout.findViewById(R.id.itemContainer);
                            FrameLayout lowerFrame      = (FrameLayout) frameLayout.findViewWithTag("lower_frame");
                            TextView subHeader          = (TextView)frameLayout.findViewWithTag("subHeader");

                            subHeader.setText(mSmartPlug.getRoomName());

                            TextView itemHeaderText = ((TextView) frameLayout.findViewById(R.id.itemHeaderText));

                            TextView powerStateTV = (TextView) frameLayout.findViewById(R.id.plugStatus);

                            Log.d("test","Power State : " + mSmartPlug.getPowerState());

                            // A missing power state shows as off; the comparison ignores case, so
                            // "on" and "ON" both match PowerState.On.
                            String powerState   = "Off";

                            if(mSmartPlug.getPowerState() != null)
                            {
                                powerState      = mSmartPlug.getPowerState();
                            }

                            if(powerState.equalsIgnoreCase(PowerState.On.toString())) {

                                powerStateTV.setText("ON");
                                powerStateTV.setTextColor(mContext.getResources().getColor(R.color.indicator_on));
                                acIcon.setBackgroundResource(R.drawable.ac_icon_on);

                            } else {

                                powerStateTV.setText("OFF");
                                powerStateTV.setTextColor(mContext.getResources().getColor(R.color.smartcool_gray));
                                acIcon.setBackgroundResource(R.drawable.ac_icon_off);
                            }

                            TextView connectionStatus       = (TextView) frameLayout.findViewById(R.id.connectionStatus);
                            ProgressBar mProgress           = (ProgressBar) frameLayout.findViewById(R.id.progressBar);
                            ImageView ble_icon              = (ImageView) frameLayout.findViewById(R.id.ble_icon);
                            ImageView wifi_icon             = (ImageView) frameLayout.findViewById(R.id.wifi_icon);
                            ImageView sharedIcon            = (ImageView) frameLayout.findViewById(R.id.shared_icon);

                            Log.d("test","Plug wifi state :" + String.valueOf(mSmartPlug.getWifiStatus()) + " : " + mSmartPlug.getDeviceName());
                            Log.d("test","Phone wifi state : " + wifiState());

                            String fWStatus = mSmartPlug.getFirmwareStatus();

                            // A missing firmware status counts as not updating, so such a tile
                            // takes the connection branches below.
                            if(fWStatus == null)
                                fWStatus = "OUTDATED";

                            powerStateTV.setVisibility(View.VISIBLE);

                            // During an ONGOING update the tile shows only the progress bar and
                            // status text; the isConnecting, shared and stale checks and the tags
                            // and listeners all sit in the else branch, so this tile gets none of
                            // them.
                            if(fWStatus.equalsIgnoreCase("ONGOING")){

                                itemContainer.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().plugColors[0]));
                                lowerFrame.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().plugColors2[1]));

                                mProgress.setVisibility(View.VISIBLE);
                                powerStateTV.setVisibility(View.GONE);
                                connectionStatus.setText("UPDATING FIRMWARE");
                                connectionStatus.setTextColor(Color.GRAY);
                                wifi_icon.setVisibility(View.GONE);
                                ble_icon.setVisibility(View.GONE);

                            }else {

                                powerStateTV.setVisibility(View.VISIBLE);
                                ble_icon.setVisibility(View.VISIBLE);
                                wifi_icon.setVisibility(View.VISIBLE);

                                // Bluetooth counts as connected only with a device, a GATT handle
                                // and a BT status of 1; inside this branch the Wi-Fi status
                                // changes only the Wi-Fi icon.
                                if((mSmartPlug.getDevice() != null) && (mSmartPlug.getDevice().getBleGatt() != null)
                                        && mSmartPlug.getBtStatus() == 1) {

                                itemContainer.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().plugColors[0]));
                                lowerFrame.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().plugColors2[1]));

                                ble_icon.setImageResource(R.drawable.bt_enabled);
                                mProgress.setVisibility(View.GONE);
                                connectionStatus.setText("CONNECTED");

                                    if(mSmartPlug.getWifiStatus() == 1)
                                    {
                                        wifi_icon.setVisibility(View.VISIBLE);
                                        wifi_icon.setImageResource(R.drawable.wifi_enabled);
                                        connectionStatus.setText("CONNECTED");
                                    }
                                // Writes to the SmartPlug model itself, not just the view, so the
                                // isConnecting check below hides the progress bar once Bluetooth
                                // is up.
                                mSmartPlug.isConnecting = false;
                            }
                             else {

                                    // Without Bluetooth, a Wi-Fi status of 1 still counts as
                                    // connected with the normal colours; any other value takes the
                                    // disconnected look, hiding the power state and both radio
                                    // icons.
                                    if(mSmartPlug.getWifiStatus() == 1)
                                    {
                                        Log.d("test","COLOR INDEX IS" + Integer.toString(colorIndex));

                                        mProgress.setVisibility(View.GONE);
                                        itemContainer.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().plugColors[0]));
                                        lowerFrame.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().plugColors2[1]));

                                        mProgress.setVisibility(View.GONE);
                                        ble_icon.setImageResource(R.drawable.bt_disabled);
                                        wifi_icon.setImageResource(R.drawable.wifi_enabled);
                                        connectionStatus.setText("CONNECTED");

                                        subHeader.setTextColor(mContext.getResources().getColor(R.color.indicator_inactive));

                                    }else {

                                        itemContainer.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().disconnectedColors[0]));
                                        lowerFrame.setBackgroundColor(ContextCompat.getColor(getContext(), SmartPlugs.getInstance().disconnectedColors[1]));

                                        wifi_icon.setImageResource(R.drawable.wifi_disabled);
                                        ble_icon.setImageResource(R.drawable.bt_disabled);

                                        connectionStatus.setVisibility(View.VISIBLE);
                                        acIcon.setBackgroundResource(R.drawable.ac_icon_offline);
                                        connectionStatus.setText("DISCONNECTED");
                                        connectionStatus.setTextColor(Color.RED);
                                        powerStateTV.setVisibility(View.GONE);
                                        ble_icon.setVisibility(View.GONE);
                                        wifi_icon.setVisibility(View.GONE);
                                        subHeader.setTextColor(mContext.getResources().getColor(R.color.indicator_inactive));

                                    }

                                }

                                Log.d("test","IS CONNECTING : " + mSmartPlug.isConnecting);

                                // Runs after the branches above, so a plug still connecting shows
                                // the progress bar even where a branch had set it to GONE.
                                if(mSmartPlug.isConnecting)
                                {
                                    Log.d("test","set progressbar to be visible");
                                    mProgress.setVisibility(View.VISIBLE);
                                }
                                else{
                                    Log.d("test", "set progressbar to be invisible");
                                    mProgress.setVisibility(View.GONE);
                                }

                                    /* test and set shared status */
                                    Log.d("shared-test", String.valueOf(mSmartPlug.isShared));

                                    // sharedIcon stays hidden; a shared plug instead shows the
                                    // share image in ble_icon and makes it visible, even where the
                                    // disconnected branch had hidden it.
                                    sharedIcon.setVisibility(View.GONE);

                                if(mSmartPlug.isShared)
                                {
                                    Log.d("shared-test", "smartplug is shared");
                                    ble_icon.setImageResource(R.drawable.sc_icon_share);
                                    ble_icon.setVisibility(View.VISIBLE);
                                }


                            // isStale is an object here, since toString is called on it; a null
                            // value would throw and the catch would end the row early.
                            Log.d("model-test","model " + mSmartPlug.getRoomName() + " stale : " + mSmartPlug.isStale.toString() );

                                // Stale data is masked with dashes and offline icons unless
                                // Bluetooth reports status 1; visibility stays as the branches
                                // above left it.
                                if(mSmartPlug.isStale && mSmartPlug.getBtStatus() != 1)
                                {
                                    connectionStatus.setText("--");
                                    powerStateTV.setText("--");
                                    acIcon.setBackgroundResource(R.drawable.ac_icon_offline);
                                    wifi_icon.setImageResource(R.drawable.wifi_disabled);
                                    ble_icon.setImageResource(R.drawable.bt_disabled);

                                }


                                // row is the adapter position with headers counted, so a listener
                                // can pass it to getItem and index the returned list with col.
                                frameLayout.setTag(R.id.row, pos);
                                frameLayout.setTag(R.id.col, i);

                                frameLayout.setOnClickListener(mItemClickListener);
                                frameLayout.setOnLongClickListener(mItemLongClickListener);
                                frameLayout.setOnTouchListener(mItemTouchListener);




                            }

                        }

                    } else {
                        // INVISIBLE, unlike GONE, keeps the empty slot's space in the row.
                        if (frameLayout != null) {
                            // Hide not existing tiles at the end (remember the grid)

                            frameLayout.setVisibility(View.INVISIBLE);

                            frameLayout.setOnClickListener(null);
                            frameLayout.setOnLongClickListener(null);
                            frameLayout.setOnTouchListener(null);
                        }
                    }

                    // Filled and blank tiles are both added, so every row holds numberOfCols
                    // children unless an exception cut it short.
                    linearLayout.addView(frameLayout);
                }

            } catch (Exception ex) {
                Log.d("BDTestShared", "Error: " + ex.toString());
            }


        return linearLayout;
        }

    /**
     * Determine the header positions
     *
     */

    @Override
    public int getCount() {

        // Running position across all types; each non-empty type takes one header position plus
        // its row count.
        int position = 0;
        // Positions are worked out afresh each time, so none of an earlier layout is left over.
        headerPositions.clear();
        itemTypePositionsMap.clear();
        offsetForItemTypeMap.clear();

        for (Map<String, List<Object>> rowsData : items) {

            for (String itemType : rowsData.keySet()) {

                List<Object> itemTypeRowsData = rowsData.get(itemType);

                int itemTypeRowsCount = 0;

                // Rounds the row count up: with numberOfCols 2, 3 objects give 2 rows and 4
                // objects also give 2.
                if (itemTypeRowsData.size() % numberOfCols == 0) {
                    itemTypeRowsCount = itemTypeRowsData.size() / numberOfCols;
                } else {
                    itemTypeRowsCount = itemTypeRowsData.size() / numberOfCols + 1;
                }

                // Empty types get no header, range or offset, so they take no positions at all.
                if (itemTypeRowsCount > 0) {

                    headerPositions.add(String.valueOf(position));

                    // A type that appears again in a later map overwrites its offset and range,
                    // while headerPositions keeps both headers.
                    offsetForItemTypeMap.put(itemType, position);

                    // With numberOfCols 2, type A with 3 objects gets header 0 and range "0,2";
                    // type B with 4 objects then gets header 3 and range "3,5", and getCount
                    // returns 6.
                    itemTypePositionsMap.put(itemType, String.valueOf(position) + ',' + String.valueOf(position + itemTypeRowsCount));

                    position++;
                }

                position += itemTypeRowsCount;
            }
        }

        // Total positions with headers included; the three tables now match this count.
        return position;
    }


    /**
     * getItem gets the item type and retrieves the corresponding set of rows
     *
     * @param position Position of the item in the list
     *
     * @return Item (row)
     */

    @Override
    public Map<String, List<Object>> getItem(int position) {

        // Headers carry no data, so they map to null.
        if (isHeaderPosition(position))
            return null;

        String itemType = getItemTypeAtPosition(position);

        List<Object> dataForItemType = null;

        // Only the first map that holds the type is used.
        for (Map<String, List<Object>> rowsData: items) {

            if (rowsData.containsKey(itemType)) {
                dataForItemType = rowsData.get(itemType);
                break;
            }
        }

        if (dataForItemType == null)
            return null;

        // Whenever the type was found in the data above, getCount has recorded an offset for it.
        int offset = getOffsetForItemType(itemType);

        // Minus one skips the header: with A's header at 0 and 3 objects, position 2 is row 1,
        // which takes items from 2 up to min(4, 3), so a one-object slice.
        int rowIndex = position - offset - 1;

        int itemsFrom = rowIndex * numberOfCols;
        int itemsTo = itemsFrom+numberOfCols < dataForItemType.size() ?
                        itemsFrom+numberOfCols : dataForItemType.size();

        // subList is a view over the caller's list, not a copy.
        List<Object> rowData = dataForItemType.subList(itemsFrom, itemsTo);

        Map<String, List<Object>> rowMap = new HashMap<String, List<Object>>();

        rowMap.put(itemType, rowData);

        return rowMap;
    }

    /**
     * Determine the type of the item based on position
     *
     */

    public String getItemTypeAtPosition(int position)
    {
        // Returned when no range holds the position, such as before getCount has run or past the
        // last position.
        String itemType = "Unknown";


        // Linear scan; the ranges follow one another without overlap, each inclusive at both ends
        // and covering the header as well as the rows.
        for (String type: itemTypePositionsMap.keySet()) {

            String itemPositions  = itemTypePositionsMap.get(type);

            String[] sort       = itemPositions.split(",");

            int posFrom         = Integer.valueOf(sort[0]);
            int posTo           = Integer.valueOf(sort[1]);

            if(position >= posFrom && position <= posTo)
            {
                itemType = type;
                break;
            }

        }

        return itemType;

    }

    /**
     * Unboxes the stored Integer, so a type that getCount never recorded throws
     * NullPointerException.
     */
    public int getOffsetForItemType(String itemType) {
        return offsetForItemTypeMap.get(itemType);
    }

    /**
     * Linear search over the stored strings; false for every position until getCount has run.
     */
    public boolean isHeaderPosition(int position) {
        return headerPositions.contains(String.valueOf(position));
    }

    private String getHeaderForSection(String itemType) {
        // With a titles map, a type missing from it gives null rather than the type name.
        if(sectionHeaderTitles!=null) {
            return sectionHeaderTitles.get(itemType);
        }

        return itemType;
    }

    /**
     *
     * @return whether the phone's Wi-Fi is enabled
     */

    public boolean wifiState(){

        // Asks the system WifiManager whether Wi-Fi is switched on; getView only writes the result
        // to the log.
        WifiManager manager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        boolean wifiState= manager.isWifiEnabled();

        return wifiState;

    }


}
