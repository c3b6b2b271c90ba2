// Stand-in for the InAppBrowser plugin's resumeDialogWithToast(String), a member that no published
// build of cordova-plugin-inappbrowser has: only the member that the app calls. This stand-in
// keeps no browser dialog, so resuming one only shows the message, if any, as a toast.
package org.apache.cordova.inappbrowser;

import android.widget.Toast;

import org.apache.cordova.CordovaPlugin;

public class InAppBrowser extends CordovaPlugin {

    /** Shows message as a toast; null or empty shows nothing. */
    public void resumeDialogWithToast(String message) {
        if (message != null && !message.isEmpty()) {
            Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
