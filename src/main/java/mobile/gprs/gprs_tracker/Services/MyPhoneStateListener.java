/*
 * Turns each signal-strength update into a text level from "1" to "5" and keeps the latest one for
 * callers to read through getLevel. On Android Q and later, when the network type is LTE, it bins
 * the first LTE cell's RSRP into "1" to "4". Otherwise GSM updates map the ASU reading and any
 * other update maps the CDMA dBm. Readings outside every band leave the stored level as it was, so
 * getLevel returns "0" until a first usable update arrives.
 */
package mobile.gprs.gprs_tracker.Services;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

public class MyPhoneStateListener extends PhoneStateListener {
    /**
     * Starts at "0" and is overwritten only when a reading falls inside one of the bands below.
     */
    String gsmLevel = "0";
    Context context;

    public MyPhoneStateListener(Context context){
        this.context = context;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {

        super.onSignalStrengthsChanged(signalStrength);

        // Looked up on each update because the current network type decides which reading is used.
        final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Both conditions are needed: getCellSignalStrengths exists only from Q on, and the RSRP
        // bands apply only to LTE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {

            // RSRP of the first LTE cell in this update; e.g. -90 dBm gives level "2".
            List<CellSignalStrengthLte> lteSignalStrength = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
            int rsrp = lteSignalStrength.isEmpty() ? CellInfo.UNAVAILABLE : lteSignalStrength.get(0).getRsrp();
            // Now rsrp in dBm; an unknown one leaves the previous level unchanged

            if (rsrp <= -100)
                gsmLevel = "1";
            else if (rsrp <= -90 && rsrp > -100)
                gsmLevel = "2";
            else if (rsrp <= -80 && rsrp > -90)
                gsmLevel = "3";
            else if (rsrp > -80 && rsrp != CellInfo.UNAVAILABLE)
                gsmLevel = "4";


        } else if (signalStrength.isGsm()) {

            // GSM strength in ASU; for example, 10 falls in the 8 to 11 band and gives level "3".
            int asu = signalStrength.getGsmSignalStrength();

            // 0 and 99 leave the previous level unchanged
            if (asu != 0 && asu != 99) {
                if (asu < 5)    //                                                   **
                    gsmLevel = "1";
                else if (asu >= 5 && asu < 8)   //                                   ****
                    gsmLevel = "2";
                else if (asu >= 8 && asu < 12)  //                                   ******
                    gsmLevel = "3";
                else if (asu >= 12 && asu < 14) //                                   ********
                    gsmLevel = "4";
                else if (asu >= 14)             //                                   **********
                    gsmLevel = "5";
            }

        } else {
            // CDMA dBm is checked from strongest band down; for example, -100 fails -89 and -97
            // but meets -103, giving "3", while anything below -109 leaves the level unchanged.
            int dbm = signalStrength.getCdmaDbm();

            if (dbm >= -89)
                gsmLevel = "5";
            else if (dbm >= -97)
                gsmLevel = "4";
            else if (dbm >= -103)
                gsmLevel = "3";
            else if (dbm >= -107)
                gsmLevel = "2";
            else if (dbm >= -109)
                gsmLevel = "1";

        }


    }

    public String getLevel(){
        return this.gsmLevel;
    }

    /**
     * Converts the GSM ASU reading to dBm as 2*asu-113; for example, ASU 10 gives -93 dBm.
     */
    private int calculateSignalStrength(SignalStrength signalStrength) {
        int dBm = signalStrength.getGsmSignalStrength();
        dBm = (2 * dBm) - 113;
        return dBm;
    }
}
