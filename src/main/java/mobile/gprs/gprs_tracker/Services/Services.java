/*
 * Builds Volley requests for sending a location and for logging in, and returns them unqueued to
 * the caller. A location GET drops its URL from the persisted queue on success and appends it on
 * failure. The login POST disables the form and shows the spinner before it returns, and both of
 * its response paths re-enable the form and hide the spinner. Both requests rewrap network errors
 * through Common.NetworkErrors and show alerts through Common.
 */
package mobile.gprs.gprs_tracker.Services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import mobile.gprs.gprs_tracker.MainActivity;
import mobile.gprs.gprs_tracker.R;
import mobile.gprs.gprs_tracker.common.Common.Common;

public class Services {
    /**
     * Created once per Services instance, which loads any URLs already stored in the database.
     */
    SaveHttpRequest saveHttpRequest;

    public Services(Context context){
        this.saveHttpRequest = new SaveHttpRequest(context);
    }

    public SaveHttpRequest getSaveHttpRequest(){
        return this.saveHttpRequest;
    }

    public StringRequest sendLocation(final String url, final Context context){
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Has no effect if the URL is not queued, for example when it is sent for
                        // the first time and succeeds.
                        saveHttpRequest.removeGetRequest(url);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Appends even if the URL is already queued, so repeated failures of the
                        // same URL store it more than once.
                        saveHttpRequest.addGetRequestData(url);
                        try {
                            // Any exception thrown while building or showing the alert is logged,
                            // so it does not escape the Volley callback.
                            Common.Alert(context, Common.ResponseError(context, error), "OK");
                        }catch(Exception ex){
                            Log.i("User position", ex.getMessage());
                        }
                    }
                }
        ) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {

                if(volleyError instanceof NoConnectionError){
                }

                // The returned error is what reaches onErrorResponse, so the listener only ever
                // sees the rewrapped error.
                return Common.NetworkErrors(context, volleyError);
            }
        };

        return request;
    }

    /**
     * The context must be a MainActivity whose layout has the username, password, loginButton and
     * progressBar views, because it is cast and searched for them.
     */
    public StringRequest sendLoginRequest(final String url, final String username, final HashMap<String, String> params, final Context context){
        ((Activity)context).findViewById(R.id.username).setEnabled(false);
        ((Activity)context).findViewById(R.id.password).setEnabled(false);
        ((Activity)context).findViewById(R.id.loginButton).setEnabled(false);
        Common.ShowSpinner(context);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ((Activity)context).findViewById(R.id.username).setEnabled(true);
                ((Activity)context).findViewById(R.id.password).setEnabled(true);
                ((Activity)context).findViewById(R.id.loginButton).setEnabled(true);
                Common.HideSpinner(context);

                // The reply is compared as exact text; a reply matching none of the four branches
                // shows nothing.
                if(response.equals("LOGIN_TRACKING")){
                    SharedPreferences sharedPref = ((Activity)context).getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("loggedIn", true);
                    editor.putString("loggedInUsername", username);
                    editor.remove("locked_username");
                    // commit writes synchronously, so the new values are saved before the activity
                    // calls that follow.
                    editor.commit();

                    ((EditText)((Activity)context).findViewById(R.id.username)).setText("");
                    ((EditText)((Activity)context).findViewById(R.id.password)).setText("");

                    ((MainActivity)context).getFromMemory();
                    ((MainActivity)context).refreshView();
                }else if(response.equals("LOGIN_CPANEL")){
                    Common.Alert(context, context.getResources().getString(R.string.cpanel_not_available), "OK");
                }else if(response.equals("ERROR_USERNAME_PASSWORD_INCORRECT")) {
                    Common.Alert(context, context.getResources().getString(R.string.wrong_password), "OK");
                }else if(response.equals("ERROR_ACCOUNT_LOCKED")){
                    Common.Alert(context, context.getResources().getString(R.string.account_is_locked), "OK");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((Activity)context).findViewById(R.id.username).setEnabled(true);
                ((Activity)context).findViewById(R.id.password).setEnabled(true);
                ((Activity)context).findViewById(R.id.loginButton).setEnabled(true);
                Common.HideSpinner(context);

                try {
                    Common.Alert(context, Common.ResponseError(context, error), "OK");
                }catch(Exception ex){
                    Log.i("User position", ex.getMessage());
                }
            }
        }) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return Common.NetworkErrors(context, volleyError);
            }
            @Override
            public String getBodyContentType() {
                // Together with getParams, this sends the params map as a form-encoded POST body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        return strReq;
    }
}
