/*
 * Checks whether the Tor client app named by ORBOT_PACKAGE_NAME is installed or running, and shows
 * dialogs that either offer to start it or suggest installing it. Both dialogs store the user's
 * choice through a Settings object built from the same context. Accepting the start offer turns on
 * all three per-site proxy flags and then sends the start action. Declining turns those flags off.
 * "Don't ask me again" clears the install-prompt flag. The start dialog's text assumes the app is
 * present and the install dialog's text assumes it is missing, so each pairs with the matching
 * result of isOrbotInstalled.
 */
package com.ralvono.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralvono.R;

public class OrbotUtils {

    /**
     * Used both for the installed-package lookup and for matching the process names of running
     * services.
     */
    private final String ORBOT_PACKAGE_NAME = "org.torproject.android";

    /**
     * Action sent in the start request; what happens next is up to the receiving app.
     */
    private final String ACTION_START_TOR = "org.torproject.android.START_TOR";

    private Context context;

    /**
     * Settings reads and writes the default shared preferences, so flags written here are visible
     * to every other Settings built on the same app context.
     */
    private Settings settings;

    public OrbotUtils(Context context) {
        this.context = context;
        this.settings = new Settings(context);
    }

    public boolean isOrbotInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so only
            // whether the call succeeds matters and the returned info is discarded.
            pm.getPackageInfo(ORBOT_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public boolean isOrbotRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 200 running services and returns on the first whose process name exactly
        // equals the package name, so a service running in a suffixed process such as "pkg:tor"
        // does not match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(200)) {
            if (service.process.equals(ORBOT_PACKAGE_NAME)) {
                return true;
            }
        }
        return false;
    }

    public void requestOrbotStart(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle("Use Orbot?");
        builder.setMessage("It looks like Orbot is installed on your phone! Would you like to use it as a proxy?");
        // All three flags are written before the start intent is fired, so the choice is saved
        // even if launching the activity fails; apply() writes asynchronously.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Enable using proxy for eztv
                settings.setUseProxyForEztv(true);

                //Enable using proxy for zooqle
                settings.setUseProxyForZooqle(true);

                //Enable using proxy for TPB
                settings.setUseProxyForTPB(true);
                Toast.makeText(context, "Proxy settings changed", Toast.LENGTH_SHORT).show();

                //Request Orbot to start
                Intent it = new Intent(ORBOT_PACKAGE_NAME);
                it.setAction(ACTION_START_TOR);
                // Request code 1 lets the activity's onActivityResult recognise the reply.
                activity.startActivityForResult(it, 1);
            }
        });
        // Mirrors the Yes button but writes false to the same three flags.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Disable using proxy for eztv
                settings.setUseProxyForEztv(false);

                //Disable using proxy for zooqle
                settings.setUseProxyForZooqle(false);

                //Disable using proxy for TPB
                settings.setUseProxyForTPB(false);
                Toast.makeText(context, "Proxy settings changed", Toast.LENGTH_SHORT).show();
            }
        });
        // Closes the dialog and leaves all stored flags unchanged.
        builder.setNeutralButton("Ignore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        builder.show();
    }

    public void requestOrbotInstall(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle("Install Orbot");
        builder.setMessage("It looks like Orbot app is not installed on your phone. " +
                "It is recommended that you install Orbot for Tor proxy. Or use any VPN of your choice.");

        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //Do nothing
            }
        });
        // Settings defaults this flag to true, so the install prompt stays enabled until the user
        // picks this button.
        builder.setNegativeButton("Don't ask me again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.setShowOrbotInstallPrompt(false);
            }
        });
        builder.show();
    }
}
