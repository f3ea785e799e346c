/*
 * Single-method listener that is handed a Registration through onSetupChanged.
 */
package hu.meldalio.push.storage;

import hu.meldalio.push.model.Registration;

public interface SetupCallback {
    public void onSetupChanged(Registration setupEntry);
}
