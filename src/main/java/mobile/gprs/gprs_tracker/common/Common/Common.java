/*
 * Provides static helpers for a progress spinner and a single alert dialog, plus two mappers that
 * turn Volley errors into user-facing text. NetworkErrors runs inside a request's
 * parseNetworkError and rewraps the error as a plain VolleyError whose response body carries the
 * message. ResponseError runs in the error listener and picks a localized string by error type,
 * falling back to the body bytes. Only one dialog is kept: each Alert cancels the previous one
 * before showing its own.
 */
package mobile.gprs.gprs_tracker.common.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import mobile.gprs.gprs_tracker.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The spinner helpers cast context to Activity and need a progressBar view in its
 * layout.
 */
public class Common {
    private static ProgressBar progressBar;
    /**
     * Shared by every caller of Alert across all contexts.
     */
    private static AlertDialog alert;

    public static void ShowSpinner(Context context){
        ProgressBar pr =  ((Activity)context).findViewById(R.id.progressBar);
        pr.setVisibility(ProgressBar.VISIBLE);
    }

    public static void HideSpinner(Context context){
        ProgressBar pr = ((Activity)context).findViewById(R.id.progressBar);
        pr.setVisibility(ProgressBar.GONE);
    }

    public static void Alert(Context context, String text, String buttonText){
        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);


        // Cancelling first keeps stacked dialogs from piling up when several errors arrive in a
        // row.
        if(alert != null){
            alert.cancel();
        }
        // set message of alert dialog
        alert = dialogBuilder.setMessage(text)
                // positive button text and action
                .setPositiveButton(buttonText, null)
                .create();

        alert.show();
    }

    public static VolleyError NetworkErrors(Context context, VolleyError volleyError) {
        String message = context.getResources().getString(R.string.cant_connect_server);
        JSONObject obj = null;
        VolleyError result;
        int errorCode = -1;
        String errorMessage = "";

        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                // The body is parsed as JSON and its "message" replaces the default; a parse
                // failure keeps the cant_connect_server text.
                obj = new JSONObject(new String(volleyError.networkResponse.data));
                message = obj.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try{
                // If parsing failed, obj is null and this throws; that case and a missing "code"
                // both leave -1. For example, {"message":"x","code":403} yields a response with
                // status 403 and body "x".
                errorCode = obj.getInt("code");
            }catch (Exception e){
                // code stays -1
            }
            errorMessage = message;
            result =  new VolleyError(new NetworkResponse(errorCode, errorMessage.getBytes(), null, false));
        }else {
            // TimeoutError and NoConnectionError are tested before NetworkError because
            // NoConnectionError is a NetworkError subclass and would otherwise get the wrong
            // message.
            if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                errorMessage = context.getResources().getString(R.string.no_internet);
                result = new VolleyError(new NetworkResponse(-1, errorMessage.getBytes(), null, false));
            } else if (volleyError instanceof AuthFailureError) {
                errorMessage = context.getResources().getString(R.string.cant_recognize);
                result = new VolleyError(new NetworkResponse(-1, errorMessage.getBytes(), null, false));
            } else if (volleyError instanceof ServerError) {
                errorMessage = context.getResources().getString(R.string.unknown_error);
                result = new VolleyError(new NetworkResponse(-1, errorMessage.getBytes(), null, false));
            } else if (volleyError instanceof NetworkError) {
                errorMessage = context.getResources().getString(R.string.cant_connect_server);
                result = new VolleyError(new NetworkResponse(-1, errorMessage.getBytes(), null, false));
            } else if (volleyError instanceof ParseError) {
                errorMessage = context.getResources().getString(R.string.server_response_500);
                result = new VolleyError(new NetworkResponse(-1, errorMessage.getBytes(), null, false));
            }else {
                // No response is attached here, so ResponseError later falls back to its default
                // text.
                result = new VolleyError(message);
            }
        }

        return result;
    }


    public static String ResponseError(Context context, VolleyError volleyError){
        String errorMessage = context.getResources().getString(R.string.cant_connect_server);

        // Errors rewrapped by NetworkErrors are plain VolleyError instances and miss every type
        // test here, so they reach the else branch.
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            errorMessage = context.getResources().getString(R.string.no_internet);
        } else if (volleyError instanceof AuthFailureError) {
            errorMessage = context.getResources().getString(R.string.cant_recognize);
        } else if (volleyError instanceof ServerError) {
            errorMessage = context.getResources().getString(R.string.unknown_error);
        } else if (volleyError instanceof NetworkError) {
            errorMessage = context.getResources().getString(R.string.cant_connect_server);
        } else if (volleyError instanceof ParseError) {
            errorMessage = context.getResources().getString(R.string.server_response_500);
        }else{

            // For a rewrapped error the body holds the prepared message; for example, the 403 case
            // above shows "x". Without a body, the default cant_connect_server text remains.
            if(volleyError.networkResponse != null && volleyError.networkResponse.data != null){
                errorMessage = new String(volleyError.networkResponse.data);
            }
        }

        return errorMessage;
    }
}
