/*
 * Shows a two-option screen where the user picks a cleaning or a repair service and then moves on
 * to the request form. Each option's click handler highlights its own icon, label and indicator,
 * dims the other option and records the choice in toggle. The next button forwards that choice,
 * together with the user id and plug serial received from the launching intent, to ServiceRequest.
 */
package ph.torvanix.buddee.aftersales;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ph.torvanix.buddee.R;

public class AfterSalesPicker extends AppCompatActivity {

    Button next;
    LinearLayout cleaning;
    ImageView imgCleaning;
    TextView txtCleaning;
    LinearLayout repair;
    ImageView imgRepair;
    TextView txtRepair;
    /**
     * Holds the chosen service, 1 for cleaning and 2 for repair; ServiceRequest reads it as
     * SERVICE_TOGGLE and shows REPAIR only for 2.
     */
    int toggle;
    ImageView imgCleaningInd;
    ImageView imgRepairInd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aftersales);

        //Initialization

        next = (Button) findViewById(R.id.next_service);
        cleaning = (LinearLayout) findViewById(R.id.cleaning);
        repair = (LinearLayout) findViewById(R.id.repair);

        imgCleaning = (ImageView) findViewById(R.id.imgcleaning);
        imgRepair = (ImageView) findViewById(R.id.imgrepair);

        imgCleaningInd = (ImageView) findViewById(R.id.imgCleanInd);
        imgRepairInd = (ImageView) findViewById(R.id.imgRepairInd);

        txtCleaning = (TextView) findViewById(R.id.txtcleaning);
        txtRepair = (TextView) findViewById(R.id.txtrepair);

        //Set Default Toggle to Cleaning
        toggle = 1;

        cleaning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Set cleaning active state
                imgCleaning.setImageResource(R.drawable.cleaning);
                imgRepair.setImageResource(R.drawable.repair_disabled);

                // Either choice makes next fully opaque and clickable, so the button is usable
                // once any option has been tapped.
                next.setAlpha(1f);
                next.setEnabled(true);

                imgCleaningInd.setVisibility(View.VISIBLE);
                imgRepairInd.setVisibility(View.INVISIBLE);

                txtCleaning.setAlpha(1f);
                txtRepair.setAlpha(0.3f);

                toggle = 1;
            }
        });

        repair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Set repair active state
                imgCleaning.setImageResource(R.drawable.cleaning_disabled);
                imgRepair.setImageResource(R.drawable.repair);

                next.setAlpha(1f);
                next.setEnabled(true);

                imgCleaningInd.setVisibility(View.INVISIBLE);
                imgRepairInd.setVisibility(View.VISIBLE);

                txtCleaning.setAlpha(0.3f);
                txtRepair.setAlpha(1f);

                toggle = 2;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myintent = new Intent(AfterSalesPicker.this, ServiceRequest.class);
                myintent.putExtra("SERVICE_TOGGLE", toggle);
                // USER_ID falls back to 1 when the incoming intent lacks it, the same default
                // ServiceRequest uses.
                myintent.putExtra("USER_ID",getIntent().getIntExtra("USER_ID",1));
                myintent.putExtra("PLUG_SERIAL",getIntent().getStringExtra("PLUG_SERIAL"));

                startActivity(myintent);
            }
        });
    }
}
