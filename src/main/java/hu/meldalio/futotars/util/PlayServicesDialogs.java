package hu.meldalio.futotars.util;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hu.meldalio.futotars.dialog.AlertDialogHelper;

/**
 * Google play szolgáltatások hozzáférése
 *
 */
public class PlayServicesDialogs {
    /**
     * Google Play Services dialógus megjelenítése
     *
     * @return Az újonnan megjelenített dialógus, ha a Google Play service hibája a felhasználó
     *          által javítható és az előző dialógus nem látszik; egyébként az előző dialógus.
     */
    public static Dialog showPlayServicesError(Activity context, Dialog previousDialog) {
        // A Google Play service aktuális állapotának kiolvasása
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS && api.isUserResolvableError(resultCode)) {
            // A user számára érthető hibaüzenetet állít elő
            if (previousDialog == null || !previousDialog.isShowing()) {
                previousDialog = AlertDialogHelper.createStyledDialog(context, resultCode, 9000);
                previousDialog.show();
            }
        }

        // On success or a non-resolvable result, the previous dialog is returned unchanged,
        // possibly null.
        return previousDialog;
    }
}
