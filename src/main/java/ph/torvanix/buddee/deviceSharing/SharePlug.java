/*
 * Screen for one plug, identified by the PLUG_SERIAL extra, that lists the email addresses it is
 * shared with and lets the user invite a new address, stop sharing with one, or resend an invite.
 * Each time the screen comes to the foreground, loadShared fetches the list through CICRestClient,
 * rebuilds userShareItems and refreshes ShareItemAdapter, which reads that same list. The invite,
 * delete and resend actions each post a JSON body with user_id, serial, session and email_address,
 * then report the result in a prompt whose OK button calls loadShared again. One ProgressDialog is
 * shared by every request, and each response path dismisses it.
 */
package ph.torvanix.buddee.deviceSharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ph.torvanix.buddee.R;
import ph.torvanix.buddee.rest.CICRestClient;

public class SharePlug extends AppCompatActivity {

    String session;
    String serial;

    ListView shareList;
    String user_id;

    ProgressDialog dialog;
    Button btnSendInvite;
    EditText email;
    ArrayList<ShareItem> userShareItems = new ArrayList<ShareItem>();
    SharePlug.ShareItemAdapter shareItemAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_plug);
        SharedPreferences preferences = getSharedPreferences("session", 0);
        // The session id comes from the "session" preferences file; when no session_id is stored
        // there, the literal default is used.
        session = preferences.getString("session_id", "1234");
        // Both values come from the launching intent's extras and are null when the extra is
        // absent.
        this.serial = getIntent().getStringExtra("PLUG_SERIAL");
        this.user_id = getIntent().getStringExtra("USER_ID");
        // The plug whose sharing is open: devicesShared and sendInvite read it from here.
        getSharedPreferences(devicesShared.PREF_COUNTER, 0).edit().putString("deviceSerial", serial).apply();

        dialog = new ProgressDialog(this);
        Log.d("shared-device-test", "session is : " + session);
        // The dialog cannot be dismissed by the user, so it stays up until a response handler or
        // catch block calls dismiss.
        dialog.setCancelable(false);

        shareList = (ListView) findViewById(R.id.email_list);
        // The adapter is given the same list object that loadShared clears and refills, so
        // notifyDataSetChanged on it is enough to redraw the rows.
        shareItemAdapter = new ShareItemAdapter(getBaseContext(), userShareItems);

        shareList.setAdapter(shareItemAdapter);

        btnSendInvite = (Button) findViewById(R.id.share);
        email = (EditText) findViewById(R.id.email);
        btnSendInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setMessage("Sending Invite");
                // The email field's text is sent exactly as typed; processRequest replaces the
                // dialog message set just above with its own and shows the dialog.
                processRequest(SharePlug.this.serial, user_id, SharePlug.this.email.getText().toString(), SharePlug.this.session);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                finish();

                break;
            case R.id.invite:
                // The invite screen receives the same user id and plug serial that this screen was
                // started with.
                Intent nextCIC = new Intent(getApplicationContext(), sendEmailInvite.class);
                nextCIC.putExtra("USER_ID", user_id);
                nextCIC.putExtra("PLUG_SERIAL", serial);
                startActivity(nextCIC);
                break;
            case R.id.shared_devices:
                startActivity(new Intent(getApplicationContext(), devicesShared.class));
                break;
            default:
                break;

        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.invite_menu, menu);
        return true;
    }

    /**
     * One row of the share list; note that the constructor's argument order (email, user_id,
     * verification, serial, session) differs from the field order.
     */
    class ShareItem {
        String email;
        String verification;
        String session;
        String user_id;
        String serial;

        public ShareItem(String email, String user_id, String verification, String serial, String session) {
            this.user_id = user_id;
            this.email = email;
            this.verification = verification;
            this.session = session;
            this.serial = serial;
        }
    }

    /**
     * Runs after onCreate on first start and again on every return to this screen, so the list is
     * fetched fresh each time it becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadShared();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    class ShareItemAdapter extends BaseAdapter {

        ArrayList<ShareItem> mShareItems;
        Context shareContext;

        public ShareItemAdapter(Context context, ArrayList<ShareItem> shareItems) {
            this.shareContext = context;
            this.mShareItems = shareItems;
        }

        @Override
        public int getCount() {
            return mShareItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mShareItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing in this file looks rows up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused as it is, but its child views are still looked up and
            // its listeners reset on every bind.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) shareContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.element_invite, null);
            }

            TextView emailText = (TextView) convertView.findViewById(R.id.email_address);
            ImageView resend = (ImageView) convertView.findViewById(R.id.icn_resend);
            ImageView delete = (ImageView) convertView.findViewById(R.id.icn_delete);
            // Reads from the activity's userShareItems, which is the same list object passed in as
            // mShareItems.
            emailText.setText(userShareItems.get(position).email);
            Log.d("verification-test", userShareItems.get(position).email + " : " + userShareItems.get(position).verification);
            // Visibility is reset before the check because a recycled row may still be hidden from
            // a verified item it showed earlier; for example, a row moving from a VERIFIED entry
            // to a pending one shows the resend icon again.
            resend.setVisibility(View.VISIBLE);
            if (userShareItems.get(position).verification.equalsIgnoreCase("VERIFIED"))
                resend.setVisibility(View.INVISIBLE);

            // Captured as final so both click handlers act on this row's email, not whichever row
            // the view shows later.
            final String useremail = userShareItems.get(position).email;
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeletePrompt("Warning", "Do you want to stop sharing to this user?", useremail);
                }
            });

            resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showResendPrompt("Warning", "Do you want to resend the invite to this user?", useremail);
                }
            });
            return convertView;
        }
    }


    /**
     * Shows the loading dialog and requests the shared emails for this user and plug; the success
     * handler replaces the list contents, and each handler closes the dialog.
     */
    public void loadShared() {
        try {
            dialog.setMessage("Loading...");
            dialog.show();
            CICRestClient.getSharedEmails(this.user_id, this.serial, session, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d("test", "emails success : " + response.toString());
                    try {
                        // The list is cleared before parsing, so if an entry fails to parse, only
                        // the entries added before it remain; for example, if the third user has
                        // no "verification" key, two rows are shown.
                        userShareItems.clear();
                        JSONArray users = response.getJSONArray("user");
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            // Each item's session field gets a fixed string; the adapter itself
                            // reads only email and verification.
                            userShareItems.add(new ShareItem(user.getString("email_address"), user_id, user.getString("verification"), serial, "12123134"));
                        }
                        shareItemAdapter.notifyDataSetChanged();

                    } catch (Exception parseError) {
                        Log.d("test", "emails parse error : " + parseError.getMessage());
                        shareItemAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                    dialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    super.onFailure(statusCode, headers, res, t);
                    dialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, t, errorResponse);
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("sc-test", "ERROR RECEIVED :  " + e.getMessage());
            dialog.dismiss();
        }
    }

    /**
     * Posts an invite for the given email to the plug, and on success shows a prompt naming that
     * email.
     */
    public void processRequest(String serial, String user_id, final String email, String session) {
        dialog.setMessage("Processing Request");
        dialog.show();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", user_id);
            jsonParams.put("serial", serial);
            jsonParams.put("session", session);
            jsonParams.put("email_address", email);
            Log.d("share-test", jsonParams.toString());

            CICRestClient.sendSharePlug(this, jsonParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    Log.d("share-test", "request successfully processed :" + response.toString());
                    dialog.dismiss();
                    // Pressing OK on this prompt calls loadShared, so the new invitee appears
                    // after the user confirms.
                    showPrompt("Success", "Sucessfully invited " + email);

                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    // errorResponse is null when the server gave no JSON body.
                    Log.d("share-test", "HTTP Error Code : " + statusCode + " " + String.valueOf(errorResponse));
                    try {
                        dialog.dismiss();
                        // A null body or a body without a "message" key throws here, and the catch
                        // shows the generic failure text instead.
                        showPrompt("Failure", errorResponse.getString("message"));
                    } catch (Exception parseErr) {
                        showPrompt("Failure", "request failed.");
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // A failure whose body is not JSON always gets the generic failure text.
                    super.onFailure(statusCode, headers, res, t);
                    dialog.dismiss();
                    showPrompt("Failure", "request failed.");
                }
            });
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same four-field body as processRequest but sends it to the delete endpoint.
     */
    public void processDelete(String serial, String user_id, String email, String session) {
        dialog.setMessage("Deleting...");
        dialog.show();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", user_id);
            jsonParams.put("serial", serial);
            jsonParams.put("session", session);
            jsonParams.put("email_address", email);
            Log.d("share-test", jsonParams.toString());

            CICRestClient.deleteSharePlug(this, jsonParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    Log.d("share-test", "request successfully processed :" + response.toString());
                    dialog.dismiss();
                    // Pressing OK reloads the list, and the removed email drops out of it.
                    showPrompt("Success", "Shared user deleted");

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);

                    try {
                        dialog.dismiss();
                        // The server's "message" is shown under a Warning title; if it cannot be
                        // read, the catch only closes the dialog, so no prompt appears and the
                        // list is not reloaded.
                        showPrompt("Warning", errorResponse.getString("message"));
                    } catch (Exception parseErr) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    super.onFailure(statusCode, headers, res, t);
                    // A non-JSON failure only closes the dialog, with no message to the user.
                    dialog.dismiss();
                }
            });
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send the invite to this email again, using the same body layout as the
     * other requests.
     */
    public void processResend(String serial, String user_id, String email, String session) {
        dialog.setMessage("Resending Email");
        dialog.show();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", user_id);
            jsonParams.put("serial", serial);
            jsonParams.put("session", session);
            jsonParams.put("email_address", email);
            Log.d("share-test", jsonParams.toString());

            CICRestClient.reinviteSharePlug(this, jsonParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    dialog.dismiss();
                    Log.d("share-test", "request successfully processed :" + response.toString());
                    dialog.dismiss();
                    // Pressing OK reloads the list, which refreshes each row's verification state
                    // and with it the visibility of the resend icon.
                    showPrompt("Success", "User invite resent.");

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    Log.d("share-test", "HTTP Error Code : " + statusCode + " " + String.valueOf(errorResponse));
                    try {
                        dialog.dismiss();
                        // Same fallback as the delete handler: an unreadable message means the
                        // dialog closes silently.
                        showPrompt("Warning", errorResponse.getString("message"));
                    } catch (Exception parseErr) {
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    super.onFailure(statusCode, headers, res, t);
                    dialog.dismiss();
                }
            });
        } catch (UnsupportedEncodingException e1) {
            // Unlike the other two request methods, these catches also close the dialog.
            dialog.dismiss();
            e1.printStackTrace();
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
        }
    }


    /**
     * Shows a one-button result dialog with a bold, centred custom title; its OK button reloads
     * the share list, while closing it any other way leaves the list as it is.
     */
    private void showPrompt(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadShared();
            }
        });
        TextView tv = new TextView(this);
        // Set the Text
        tv.setText(title);
        // Set the Gravity
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Set the text size
        tv.setTextSize(20);
        // Set the text color
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Set the Padding
        tv.setPadding(0, 30, 0, 0);
        builder.setCustomTitle(tv);
        builder.show();
    }

    /**
     * Asks for confirmation before stopping sharing; "yes" calls processDelete with this screen's
     * serial, user id and session, and "no" only closes the dialog.
     */
    public void showDeletePrompt(String title, String message, final String useremail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                processDelete(serial, user_id, useremail, session);
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        TextView tv1 = new TextView(this);
        // Set the Text
        tv1.setText(title);
        // Set the Gravity
        tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Set the text size
        tv1.setTextSize(20);
        // Set the text color
        tv1.setTextColor(Color.BLACK);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);
        // Set the Padding
        tv1.setPadding(0, 30, 0, 0);
        builder.setCustomTitle(tv1);
        builder.show();
    }

    /**
     * Works like showDeletePrompt but calls processResend on "yes".
     */
    public void showResendPrompt(String title, String message, final String useremail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                processResend(serial, user_id, useremail, session);
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        TextView tv = new TextView(this);
        // Set the Text
        tv.setText(title);
        // Set the Gravity
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Set the text size
        tv.setTextSize(20);
        // Set the text color
        tv.setTextColor(Color.BLACK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Set the Padding
        tv.setPadding(0, 30, 0, 0);
        builder.setCustomTitle(tv);
        builder.show();
    }
}
