/*
 * Lets the user invite someone by email to share a plug. The screen reads the plug serial and user
 * id from the launching intent and a session id from preferences, then checks the typed address
 * with isValidEmail. It posts user_id, serial, session and email_address through
 * CICRestClient.sendSharePlug. A success shows a prompt whose OK button closes the screen; a
 * failure shows the server's message when the error body carries one, and a generic warning
 * otherwise.
 */
package ph.torvanix.buddee.deviceSharing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.rest.CICRestClient;

public class sendEmailInvite extends AppCompatActivity {

    EditText Email;
    ProgressDialog dialog;
    Button sendInvite;
    ProgressDialog sending;
    String serial;
    String session;
    String user_id;

    public static final String PREF_COUNTER = "ph.torvanix.counter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_email);

        SharedPreferences settings = getSharedPreferences(
                "session", 0);

        // The session id is read from the "session" preferences and falls back to "1234" when none
        // is stored.
        session = settings.getString("session_id", "1234");

        // Both extras are set by whoever launches this screen; a missing one is null, and org.json
        // removes a key whose value is null, so the request then omits that key.
        serial = getIntent().getStringExtra("PLUG_SERIAL");
        user_id = getIntent().getStringExtra("USER_ID");

        setTitle("Invite User");

        dialog = new ProgressDialog(this);

        Email = (EditText) findViewById(R.id.txtEmail);
        sendInvite = (Button) findViewById(R.id.btnInvite);

        sendInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input gets its own message before the format check runs.
                if(Email.getText().toString().isEmpty()){
                    showPrompt("Warning", "Please enter email address.");
                }else{
                    if(isValidEmail(Email.getText().toString())){
                        processRequest(serial, user_id, Email.getText().toString(), session);
                    }else{
                        showPrompt("Warning", "Please enter a valid email address.");
                    }
                }
            }
        });
    }

    public boolean isValidEmail(String email){
        Pattern pattern = Pattern.compile("[^@ ]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}");
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    public void processRequest(String serial, String userID, String emailAddress, String session){
        // The progress dialog is shown before the request, and each response handler dismisses it.
        dialog.setMessage("Processing Request");
        dialog.show();

        JSONObject obj = new JSONObject();

        try{
            obj.put("user_id", userID);
            obj.put("serial", serial);
            obj.put("session", session);
            obj.put("email_address", emailAddress);

            Log.d("share-test", obj.toString());

            // A successful JSON object response leads to showPromptFinish, so the screen closes
            // once the user confirms.
            CICRestClient.sendSharePlug(this, obj, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    Log.d("share-test", "request successfully processed :" + response.toString());
                    dialog.dismiss();
                    showPromptFinish("Success", "Invite sent.");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // errorResponse is null when no response body arrived
                    Log.d("share-test", "HTTP Error Code : "
                            + statusCode + " " + String.valueOf(errorResponse));
                    // If the error body is null or has no "message", getString throws and the
                    // catch shows the generic text instead.
                    try {
                        dialog.dismiss();
                        showPrompt("Warning", errorResponse.getString("message"));
                    } catch (Exception y){
                        showPrompt("Warning", "request failed.");
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d("share-test", "HTTP Error Code : "
                            + statusCode + " " + String.valueOf(responseString));
                    dialog.dismiss();
                    showPrompt("Warning", "request failed.");
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alert whose OK button only closes it, leaving the user on the form to correct the input or
     * retry.
     */
    private void showPrompt(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(
                sendEmailInvite.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

        TextView Title = new TextView(this);
        Title.setText(title);
        Title.setGravity(Gravity.CENTER);
        Title.setTextSize(20);
        Title.setTextColor(Color.BLACK);
        Title.setTypeface(Typeface.DEFAULT_BOLD);
        Title.setPadding(0, 30, 0, 0);

        builder.setCustomTitle(Title);
        builder.show();
    }

    /**
     * Same layout as showPrompt, but OK finishes the activity and returns to the screen that
     * launched it. Dismissing the alert another way, such as with Back, leaves this screen open.
     */
    private void showPromptFinish(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(
                sendEmailInvite.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                               finish();
                            }
                        });

        TextView Title = new TextView(this);
        Title.setText(title);
        Title.setGravity(Gravity.CENTER);
        Title.setTextSize(20);
        Title.setTextColor(Color.BLACK);
        Title.setTypeface(Typeface.DEFAULT_BOLD);
        Title.setPadding(0, 30, 0, 0);

        builder.setCustomTitle(Title);
        builder.show();
    }
}
