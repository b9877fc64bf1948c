/*
 * Checks how Common turns a Volley server error into the message shown to the user.
 */
package mobile.gprs.gprs_tracker.common.Common;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobile.gprs.gprs_tracker.MainActivity;
import mobile.gprs.gprs_tracker.R;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void errorBodyMessageIsShownElseCantConnectServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A JSON error body yields its message text, and the returned error keeps the 403 status.
        VolleyError json = Common.NetworkErrors(activity, new ServerError(new NetworkResponse(403, "{\"message\":\"Unknown tracking user\",\"code\":403}".getBytes(), null, false)));
        assertEquals("Unknown tracking user", Common.ResponseError(activity, json));
        assertEquals(403, json.networkResponse.statusCode);

        // A body that is not JSON falls back to the cant_connect_server string.
        VolleyError text = new ServerError(new NetworkResponse(502, "Bad Gateway".getBytes(), null, false));
        assertEquals(activity.getString(R.string.cant_connect_server), Common.ResponseError(activity, Common.NetworkErrors(activity, text)));
    }
}
