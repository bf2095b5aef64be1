// Stand-in for the Facebook SDK's LoginManager (sign-in, not served). The login screen is a
// stand-in: the device's stand-in Facebook account (FacebookSdk.getStandInUser) signs in at once,
// granting the asked permissions, and the result comes back to the activity that asked, through
// its onActivityResult, which hands it to its CallbackManager and so to the registered callback
// (onSuccess with a new current AccessToken; onCancel when there is no stand-in account).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {

    /** Request code of the login screen's result (below 0x10000, as FragmentActivity needs). */
    public static final int LOGIN_REQUEST_CODE = 0x0FB1;

    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                            new HashSet<>(data.getStringArrayListExtra(EXTRA_PERMISSIONS)));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onError(new FacebookException("Unexpected login result " + resultCode));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        JSONObject user = FacebookSdk.getStandInUser();
        final Intent data = new Intent();
        final int resultCode;
        if (user == null) {
            resultCode = Activity.RESULT_CANCELED;
        } else {
            ArrayList<String> granted = new ArrayList<>(new HashSet<>(permissions));
            if (!granted.contains("public_profile")) granted.add("public_profile");
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
            data.putExtra(EXTRA_USER_ID, user.optString("id"));
            data.putStringArrayListExtra(EXTRA_PERMISSIONS, granted);
            resultCode = Activity.RESULT_OK;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) return;
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, data);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public void logOut() {
        // Only the current access token is cleared, unlike the SDK's logOut, which also clears the
        // current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
