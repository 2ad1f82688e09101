/*
 * Two static helpers: one checks for a connected default network, the other shows a dialog titled
 * with the app's name whose OK button just closes it.
 */
package in.jalrimex.agamadmin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import in.jalrimex.agamadmin.R;

public class ConnectivityUtils {

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network, which isOnline reports as false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds a fresh dialog on every call, so repeated calls stack dialogs. The context has to be
     * one that can show a window, such as an activity.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
