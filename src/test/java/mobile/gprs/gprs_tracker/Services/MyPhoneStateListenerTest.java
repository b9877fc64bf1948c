/*
 * Feeds a MyPhoneStateListener one SignalStrength at a time and checks the level string it reports
 * for GSM ASU, CDMA dBm and LTE RSRP readings. It also covers readings that leave the previous
 * level in place.
 */
package mobile.gprs.gprs_tracker.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyPhoneStateListenerTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh listener;
     * within a test the level carries over, which the keep-the-last-level asserts rely on.
     */
    private final MyPhoneStateListener listener = new MyPhoneStateListener(RuntimeEnvironment.getApplication());

    private String levelAfter(CellSignalStrength cell) {
        listener.onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(cell)).build());
        return listener.getLevel();
    }

    private String gsmLevelAfter(int asu) {
        // Builds the RSSI from ASU with dBm = 2 × ASU − 113, so ASU 4 gives −105 dBm.
        return levelAfter(CellSignalStrengthGsmBuilder.newBuilder().setRssi(2 * asu - 113).build());
    }

    @Test
    public void gsmBandsAndUnknownAsuKeepTheLastLevel() {
        assertEquals("1", gsmLevelAfter(4));
        assertEquals("2", gsmLevelAfter(5));
        assertEquals("3", gsmLevelAfter(11));
        assertEquals("4", gsmLevelAfter(12));
        assertEquals("5", gsmLevelAfter(14));
        // Order matters here: after ASU 14 gives 5, ASU 13 gives 4, and then ASU 0 and an unknown
        // RSSI both leave that 4.
        assertEquals("4", gsmLevelAfter(13));
        assertEquals("4", gsmLevelAfter(0));
        assertEquals("4", levelAfter(CellSignalStrengthGsmBuilder.newBuilder().setRssi(Integer.MAX_VALUE).build()));
    }

    @Test
    public void cdmaBandsAndBelowMinus109KeepTheLastLevel() {
        int[] dbm = {-89, -90, -97, -98, -103, -104, -107, -108, -109};
        String[] level = {"5", "4", "4", "3", "3", "2", "2", "1", "1"};
        for (int i = 0; i < dbm.length; i++) {
            // The arguments are CDMA dBm and Ec/Io, then EVDO dBm, Ec/Io and SNR; only CDMA dBm
            // varies, in pairs on each side of the band edges −90, −98, −104 and −108.
            assertEquals(level[i], levelAfter(new CellSignalStrengthCdma(dbm[i], -10, -120, -160, -1)));
        }
        // −100 sets level 3, and −110 then leaves it at 3 instead of giving a new level.
        assertEquals("3", levelAfter(new CellSignalStrengthCdma(-100, -10, -120, -160, -1)));
        assertEquals("3", levelAfter(new CellSignalStrengthCdma(-110, -10, -120, -160, -1)));
    }

    @Test
    public void lteBandsFromRsrpAndUnknownKeepsTheLastLevel() {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        int[] rsrp = {-79, -80, -89, -90, -99, -100};
        String[] level = {"4", "3", "3", "2", "2", "1"};
        for (int i = 0; i < rsrp.length; i++) {
            // Only RSRP varies: −79 gives 4 but −80 gives 3, so each edge such as −80 falls into
            // the lower level.
            assertEquals(level[i], levelAfter(new CellSignalStrengthLte(-60, rsrp[i], -10, 10, 10, 1)));
        }
        // An unknown RSRP leaves the level 1 set by −100.
        assertEquals("1", levelAfter(new CellSignalStrengthLte(-60, Integer.MAX_VALUE, -10, 10, 10, 1)));
    }
}
