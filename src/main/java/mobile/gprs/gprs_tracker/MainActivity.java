/*
 * Logs a user in by sending the form's username and password to the server's login endpoint. Once
 * a user counts as logged in, it turns each GPS fix into a location URL whose query carries the
 * position and the current signal level. onCreate registers the signal listener and the login
 * button, then getFromMemory loads the stored login state. refreshView reads that state to choose
 * between the form and the tracking text and to start location updates once permission is held.
 * All requests share one Volley queue, and on each fix the requests saved in Services are added
 * before the new one.
 */
package mobile.gprs.gprs_tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import mobile.gprs.gprs_tracker.Services.MyPhoneStateListener;
import mobile.gprs.gprs_tracker.Services.Services;

/**
 * The app's start: shows the login form until a user is logged in, then reports each GPS position
 * with the signal level, sending the queued failed reports first.
 */
public class MainActivity extends Activity implements LocationListener {
    Services services;
    RequestQueue requestQueue;
    /**
     * Kept in a field so that onLocationChanged can read its latest level for each report; the
     * same instance is registered with TelephonyManager for signal-strength changes.
     */
    MyPhoneStateListener phoneStateListener;
    /**
     * Filled by getFromMemory from the activity's private preferences, which default to false and
     * an empty name when nothing is stored.
     */
    boolean loggedIn;
    String loggedInUsername;
    /**
     * Guards refreshView so that GPS updates are requested once per activity instance; it is not
     * stored, so a new instance starts false and registers again.
     */
    boolean tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        services = new Services(this);
        requestQueue = Volley.newRequestQueue(this);

        phoneStateListener = new MyPhoneStateListener(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                // Sent as form parameters; the username is also passed to sendLoginRequest on its
                // own.
                HashMap<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
                requestQueue.add(services.sendLoginRequest(getString(R.string.server_url) + "login", username, params, MainActivity.this));
            }
        });

        // Must run before refreshView, which decides what to show and whether to track from
        // loggedIn.
        getFromMemory();
        refreshView();
    }

    /**
     * Unregisters this listener before the activity goes, so the LocationManager stops delivering
     * fixes to it.
     */
    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    public void getFromMemory() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        loggedIn = sharedPref.getBoolean("loggedIn", false);
        loggedInUsername = sharedPref.getString("loggedInUsername", "");
    }

    public void refreshView() {
        findViewById(R.id.loginForm).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        findViewById(R.id.trackingText).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // Stops here for a logged-out user or when updates are already requested, so refreshView
        // can be called again without registering twice.
        if (!loggedIn || tracking) {
            return;
        }
        // Only fine location is checked, but phone state is asked for in the same request; the
        // answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
            return;
        }
        // minTime and minDistance of 0 in the request below ask for every GPS fix.
        tracking = true;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[0] is fine location, the first permission asked for in refreshView; a
        // denial leaves tracking false, so a later refreshView asks again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshView();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Queued reports go first; a failed one is queued again by sendLocation's error listener.
        while (!services.getSaveHttpRequest().getRequests().isEmpty()) {
            // The loop ends only once getRequests() is empty, so getFirst has to take each request
            // out of that list.
            requestQueue.add(services.sendLocation(services.getSaveHttpRequest().getFirst(), this));
        }
        // For user driver at 52.5, 13.25 with level 3 this appends
        // location?username=driver&lat=52.5&lng=13.25&level=3 to server_url; only the username is
        // encoded, and the numbers use Java's default double text.
        String url = getString(R.string.server_url) + "location?username=" + Uri.encode(loggedInUsername)
                + "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude()
                + "&level=" + phoneStateListener.getLevel();
        requestQueue.add(services.sendLocation(url, this));
    }

    /**
     * Left empty, like the two below: only fixes are used, and provider changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
