/*
 * Hosts SignInTelekomFragment in the base content container as a sub screen, with its toolbar
 * tinted by an accent color resolved from the current theme.
 */
package hu.meldalio.futotars.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.fragments.SignInTelekomFragment;
import hu.meldalio.futotars.util.UiHelper;

public class SignInTelekomActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSubScreen = true;
        setContentView(R.layout.activity_base);
        // The attribute comes from the SDK's R class rather than the app's, and it is resolved
        // against this activity's theme.
        setToolbarColor(UiHelper.resolveThemeColor((Context) this, com.fendavan.sdk.R.attr.colorAccent), false);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.content, new SignInTelekomFragment(), "SignInTelekomFragment");
        trans.commit();
    }
}
