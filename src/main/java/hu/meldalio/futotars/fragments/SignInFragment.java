/*
 * Shows the sign-in choices: Google, Facebook, a third button that opens a separate sign-in
 * screen, and a later button that finishes the host activity. The Google and Facebook clicks are
 * handed to the host activity through SignInEvents, which onAttach requires the context to
 * implement. Each of the three login buttons also logs an analytics event naming its provider.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.BaseActivity;
import hu.meldalio.futotars.activities.SignInTelekomActivity;
import hu.meldalio.futotars.util.AnalyticsTracker;
import hu.meldalio.futotars.util.UiHelper;

public class SignInFragment extends Fragment {

    /**
     * Set in onAttach, before any click can happen; it is the host activity itself.
     */
    SignInEvents listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.content_signin, container, false);

        View gButton = view.findViewById(R.id.gButton);
        // All three buttons share one layout with text and icon children and take their background
        // from a theme attribute.
        gButton.setBackgroundResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.gButton));
        ((TextView) gButton.findViewById(R.id.text)).setText(R.string.signin_g);
        ((ImageView) gButton.findViewById(R.id.icon)).setImageResource(R.drawable.super_g);
        gButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onGoogleSignInClicked();
                AnalyticsTracker.getInstance().trackEventWithLabel("user", "login", "google");
            }
        });

        View fButton = view.findViewById(R.id.fButton);
        fButton.setBackgroundResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.fbButton));
        ((TextView) fButton.findViewById(R.id.text)).setText(R.string.signin_fb);
        ((TextView) fButton.findViewById(R.id.text)).setTextColor(UiHelper.resolveThemeColor((Context) getActivity(), R.attr.textAccent));
        ((ImageView) fButton.findViewById(R.id.icon)).setImageResource(R.drawable.facebook_icon);
        fButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFacebookSignInClicked();
                AnalyticsTracker.getInstance().trackEventWithLabel("user", "login", "facebook");
            }
        });

        View tButton = view.findViewById(R.id.tButton);
        tButton.setBackgroundResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.oButton));
        ((TextView) tButton.findViewById(R.id.text)).setText(R.string.signin_t);
        ((TextView) tButton.findViewById(R.id.text)).setTextColor(UiHelper.resolveThemeColor((Context) getActivity(), R.attr.textAccent));
        ((ImageView) tButton.findViewById(R.id.icon)).setImageResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.brandIcon));
        tButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((BaseActivity)getActivity()).openScreen(SignInTelekomActivity.class);
                AnalyticsTracker.getInstance().trackEventWithLabel("user", "login", "telekom");
            }
        });

        view.findViewById(R.id.laterButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Leaves without signing in, by closing the host activity.
                SignInFragment.this.getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement SignInEvents fails here at attach time, with a
            // message naming the context, instead of failing later on a click.
            listener = (SignInEvents) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SignInEvents");
        }
    }

    public interface SignInEvents {
        void onGoogleSignInClicked();
        void onFacebookSignInClicked();
    }
}
