/*
 * Waits for a package broadcast, and when the package named in the intent data matches the CCTV
 * app id, it opens that app for the contract given at construction.
 */
package by.pribevia.mybeltelecom.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import by.pribevia.mybeltelecom.utils.Utils;

public class InstallCctvReceiver extends BroadcastReceiver {

    private String contractId;


    public InstallCctvReceiver(String contractId) {
        this.contractId = contractId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure, such as a data string with no colon, is caught and dropped, so nothing
        // opens.
        try {
            String installedPackageName = "";
            String dataString = intent.getDataString();
            String[] parts = {""};
            // A data string such as package:by.pribevia.cctv splits so that the package name is
            // the second piece.
            if (dataString != null) parts = dataString.split(":");
            if (parts != null && parts.length > 0) installedPackageName = parts[1];
            String cctvPackageName = "by.pribevia.cctv";
            // Builds whose own package name ends in test expect by.pribevia.cctv.test instead.
            if (context.getPackageName().endsWith("test")) cctvPackageName = cctvPackageName + ".test";
            if (installedPackageName.equalsIgnoreCase(cctvPackageName)) {
                Utils.openCCTV(context, contractId, null);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
}
