/*
 * Runs MainActivity under Robolectric against a local HTTP server. The server is started from
 * stubs/TrackerServer.java as a separate java process on port 8080, and the tests read back its
 * printed lines to check what reached it. Helpers fill in and submit the login form, deliver fake
 * GPS fixes and idle the main looper so that Volley's replies, delivered on the main thread, are
 * handled. Tests cover the login form, each login reply, position reports with the signal level,
 * the persisted queue of failed reports and the manifest's connectivity receiver. stopServer ends
 * any started process after every test.
 */
package mobile.gprs.gprs_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app as it starts from MainActivity, with stubs/TrackerServer.java as the tracking server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Process server;
    /**
     * Filled by a reader thread with each line the server prints, stderr included, so tests can
     * poll them in order with a timeout.
     */
    private final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();

    /** Starts the stand-in on the port of server_url and waits until it listens. */
    private void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackerServer.java", "8080")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread(() -> {
            try {
                out.lines().forEach(serverLines::add);
            } catch (UncheckedIOException stopped) {
                // the stand-in was stopped
            }
        }).start();
        // The first line must be the listening banner; if none comes within 30 seconds, poll gives
        // null and the call throws, which also fails the test.
        assertTrue(serverLines.poll(30, TimeUnit.SECONDS).startsWith("Tracking server listening"));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // Waiting for the process to end frees port 8080 before the next test starts its own
            // server.
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Checks the condition every 20 ms for up to 10 seconds and idles the paused main looper each
     * round, so responses that Volley posts to it get run; the assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clicks login and expects the progress bar at once. It then waits until the button is enabled
     * again, expects the bar hidden, and returns the newest dialog's message, or null if none was
     * shown.
     */
    private static String logIn(MainActivity activity, String username, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> activity.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        return latestAlert();
    }

    private static String latestAlert() {
        return ShadowDialog.getLatestDialog() == null ? null : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Delivers a GPS fix through the shadow LocationManager to the listeners registered for GPS,
     * then idles the main looper so onLocationChanged has run before this returns.
     */
    private static void report(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheLoginForm() {
        // No preferences are stored, so loggedIn is false and refreshView shows the form.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());
        assertTrue(activity.findViewById(R.id.username).isEnabled());
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void trackingUserLogsInAndStaysLoggedIn() throws Exception {
        startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn(activity, "driver", "secret");
        assertEquals(View.GONE, activity.findViewById(R.id.loginForm).getVisibility());
        // A successful login is expected to clear the username field.
        assertEquals("", ((EditText) activity.findViewById(R.id.username)).getText().toString());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("loggedIn", false));

        // A new instance reads loggedIn back from preferences, so the form stays hidden without
        // logging in again.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, restarted.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void otherRepliesAndNoServerAreAlerted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No server runs yet, so the request can't connect and the no_internet alert is expected.
        assertEquals(activity.getString(R.string.no_internet), logIn(activity, "driver", "secret"));
        startServer();
        // Each logIn returns the newest dialog's message, so each assert checks the alert raised
        // by that login.
        assertEquals(activity.getString(R.string.cpanel_not_available), logIn(activity, "manager", "secret"));
        assertEquals(activity.getString(R.string.wrong_password), logIn(activity, "driver", "wrong"));
        assertEquals(activity.getString(R.string.account_is_locked), logIn(activity, "blocked", "secret"));
        // None of these logins succeeds, so the form is still shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void positionIsReportedWithTheSignalLevel() throws Exception {
        startServer();
        // Granted up front so that refreshView's permission check passes and GPS updates are
        // requested without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        logIn(activity, "driver", "secret");
        // RSSI −93 is 2 × 10 − 113, so ASU 10, which the expected line reports as level 3.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build())).build());
        report(52.5, 13.25);
        // The server is expected to print each accepted position as the word location, then the
        // user, latitude, longitude and level.
        assertEquals("location driver 52.5 13.25 level 3", serverLines.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void failedReportIsQueuedAndSentAfterARestart() throws Exception {
        // logged in earlier, as Services.sendLoginRequest leaves it
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("loggedIn", true).putString("loggedInUsername", "driver").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // No server is running, so this report fails; the test expects the no_internet alert and
        // the report kept in the queue.
        report(1.5, 2.5);
        waitFor(() -> latestAlert() != null);
        assertEquals(first.get().getString(R.string.no_internet), latestAlert());
        // Destroying the first instance removes its location updates, so the next simulated fix
        // reaches only the restarted one.
        first.pause().stop().destroy();

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new Services still sees the one failed report, so the queue outlives the activity that
        // filled it.
        assertEquals(1, restarted.services.getSaveHttpRequest().getRequests().size());
        startServer();
        // This fix sends the queued report and then its own; no signal strength was set, so both
        // lines carry level 0.
        report(3.5, 4.5);
        // Both are queued on Volley in that order; its threads may deliver them in either.
        assertEquals(Set.of("location driver 1.5 2.5 level 0", "location driver 3.5 4.5 level 0"),
                Set.of(serverLines.poll(10, TimeUnit.SECONDS), serverLines.poll(10, TimeUnit.SECONDS)));
        waitFor(() -> restarted.services.getSaveHttpRequest().getRequests().isEmpty());
        // A new SaveHttpRequest built from the activity must also find the queue empty, so the
        // removal is kept beyond the restarted activity's own instance.
        assertTrue(new mobile.gprs.gprs_tracker.Services.SaveHttpRequest(restarted).getRequests().isEmpty());
    }

    @Test
    public void connectivityChangesReachInternetListener() {
        // Asks the package manager, which Robolectric fills from the manifest, for receivers of
        // CONNECTIVITY_ACTION; the first one must be InternetListener.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), 0);
        assertEquals("mobile.gprs.gprs_tracker.Services.InternetListener", receivers.get(0).activityInfo.name);
    }
}
