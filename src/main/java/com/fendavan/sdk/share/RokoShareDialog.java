/*
 * Shows a full-screen share sheet built from a share scheme and passes the channel the user taps
 * to a RokoShare manager. Factory methods set the manager on a new fragment. On recreation,
 * onCreate takes it back from a static map, then calls shareBegin. onCreateView and
 * onConfigurationChanged inflate a hidden layout. They then either apply the manager's scheme at
 * once or load it from the portal and apply it on the UI thread, dismissing if loading fails. The
 * layout becomes visible only once setShareScheme gets a non-null scheme. Dismissal calls
 * shareClose and can also finish the host activity.
 */
package com.fendavan.sdk.share;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.RokoAccount;
import com.fendavan.sdk.base.Navigation;
import com.fendavan.sdk.base.Preview;
import com.fendavan.sdk.base.RokoShareChannel;
import com.fendavan.sdk.http.ImageDownloadManager;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.callbacks.LogOnOnFailureCallback;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.RokoTools;
import com.fendavan.sdk.tools.ThreadUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RokoShareDialog extends DialogFragment {
    /**
     * Static and replaced by every constructor call, so all dialogs share whichever downloader was
     * created last.
     */
    private static ImageDownloadManager fetcher;
    private static final String TAG = "RokoShareDialog";

    // Keeps the share manager across recreation without putting it in the bundle
    private static final Map<String, Object> savedObject = new HashMap<String, Object> ();



    private RokoShareChannelAdapter adapter;

    protected LinearLayout mBackground;
    protected Button mCancel;
    protected ImageButton mCancelImg;
    protected TextView mCloseTxt;
    protected ImageButton mClose;
    protected LinearLayout mDoneLayout;
    protected TextView mMessageViewText;
    protected ImageView mMessageViewthumbnail;
    protected TextView mPrompt;
    protected GridView mChannelGridView;
    protected View view;

    public  RokoShare shareManager;
    /**
     * Set by the three-argument show and kept across recreation through the instance-state bundle.
     */
    private boolean finishActivityOnDismiss;
    protected boolean shouldLoadSchemeFromPortal = false;

    public String displayMessage;
    public Bitmap backgroundImage;

    public RokoShareDialog() {
        fetcher = new ImageDownloadManager (3);
    }

    /**
     * Only builds the fragment with a manager for the content id; the caller still has to call
     * show.
     */
    public static RokoShareDialog buildControllerWithContentId (String contentId,
                                                                Context context) {
        RokoShareDialog controller = new RokoShareDialog();
        controller.shareManager = new RokoShare(contentId);
        controller.shouldLoadSchemeFromPortal = true;
        return controller;
    }

    /**
     * Returns null when no user is logged in, so callers must check before showing. The manager is
     * keyed by that user's referral code.
     */
    public static RokoShareDialog buildReferralShareController (Context context) {
        if (RokoAccount.getLoginUser(context) != null) {
            RokoShareDialog controller = new RokoShareDialog();
            controller.shareManager = new RokoShare(RokoAccount.getLoginUser(context)
                    .referralCode);
            controller.shouldLoadSchemeFromPortal = true;
            return controller;
        }
        return null;
    }

    /**
     * Despite the name, this only wraps the given manager in a new fragment; showing it is left to
     * the caller.
     */
    public static RokoShareDialog showWithRokoShare(RokoShare shareManager) {
        RokoShareDialog controller = new RokoShareDialog();
        controller.shareManager = shareManager;
        return controller;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // Only the boolean goes into the bundle. The manager is parked in the static map under one
        // fixed key, so the last dialog saved overwrites any earlier one.
        savedObject.put ("shareManager", shareManager);
        outState.putBoolean ("finishActivityOnDismiss", finishActivityOnDismiss);
    }


    @Override
    public void onCreate (Bundle bundle) {
        super.onCreate (bundle);

        if (bundle != null && bundle.containsKey ("finishActivityOnDismiss")) {
            finishActivityOnDismiss = bundle.getBoolean("finishActivityOnDismiss");
        }

        setStyle (DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);

        // The field is null only when the framework recreated the fragment through the no-argument
        // constructor; a factory-built instance keeps its own manager.
        if (shareManager == null && savedObject.containsKey ("shareManager")) {
            shareManager = (RokoShare)savedObject.get("shareManager");
        }

        if (shareManager != null) {
            // Runs on every onCreate, so a dialog recreated after rotation or restore begins the
            // share again.
            shareManager.shareBegin();
        }

    }

    @Override
    public synchronized void onActivityCreated(Bundle savedInstanceState) {
        // With no dialog, dialog mode is switched off before the superclass call, so the
        // superclass does not try to set content on a missing dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a dialog the fragment keeps the view it already shows.
        if (getDialog() == null) {
            return;
        }
        // A fresh view is inflated so the layout matches the new configuration; the old view and
        // its scheme styling are discarded and the scheme is applied again below.
        createDialog();

        if (shareManager.shareScheme == null) {
            shareManager.loadSchemeFromPortal(new RokoShare.Callback() {

                @Override
                public void success(RokoShareScheme scheme) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setShareScheme(shareManager.shareScheme);
                            }
                        });
                    }
                }

                @Override
                public void failure(Response response) {
                    new LogOnOnFailureCallback(TAG).failure(response);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RokoShareDialog.super.dismiss();
                        }
                    });
                }
            });
        } else {
            setShareScheme(shareManager.shareScheme);
        }

        // The new view is attached right away while still hidden; it turns visible once the scheme
        // is applied, possibly later on the UI thread.
        getDialog().setContentView(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // If the SDK is not started yet, it is started and this dialog dismisses itself from the
        // start callback. An empty placeholder view is returned meanwhile.
        if (RokoMobi.getInstance() == null) {
            RokoMobi.start(getActivity(), new RokoMobi.CallbackStart() {
                @Override
                public void start() {
                    RokoShareDialog.this.dismiss();
                }
            });
            return new View(getActivity());
        }

        // A dialog restored in a new process has no share manager, as savedObject starts empty
        // there. With nothing to share it dismisses itself.
        if (shareManager == null) {
            dismiss();
            return new View(getActivity());
        }

        createDialog();

        if (shareManager.shareScheme == null) {
            shareManager.loadSchemeFromPortal(new RokoShare.Callback() {

                @Override
                public void success(RokoShareScheme scheme) {
                    // If the fragment has lost its activity by the time the scheme arrives, the
                    // result is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the manager's stored scheme rather than the callback
                                // argument; if that field is still null, setShareScheme does
                                // nothing and the view stays hidden.
                                setShareScheme(shareManager.shareScheme);
                            }
                        });
                    }
                }

                @Override
                public void failure(Response response) {
                    new LogOnOnFailureCallback(TAG).failure(response);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing on the UI thread still goes through onDismiss, so
                            // shareClose runs after a failed load too.
                            RokoShareDialog.super.dismiss();
                        }
                    });
                }
            });
        } else {
            setShareScheme(shareManager.shareScheme);
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal path: close and done buttons, a failed scheme load, or the SDK
        // start callback.
        shareManager.shareClose();
        // True only after show(fm, tag, true) or when that flag was restored from the bundle.
        if (finishActivityOnDismiss && getActivity() != null) {
            getActivity().finish();
        }
    }

    private void createDialog() {
        // Inflates through the RokoMobi instance used as a Context, not the activity, and with no
        // parent view.
        LayoutInflater inflater = ((LayoutInflater)
                RokoMobi.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        view = inflater.inflate(R.layout.share_layout, null);
        // Stays hidden so an unstyled layout is never shown; setShareScheme makes it visible.
        view.setVisibility(View.GONE);

        mClose = (ImageButton) view.findViewById(R.id.share_close);
        mCloseTxt = (TextView) view.findViewById(R.id.share_close_text);
        mDoneLayout = (LinearLayout) view.findViewById(R.id.share_cancel_layout);
        mCancel = (Button) view.findViewById(R.id.share_cancel);
        mCancelImg = (ImageButton) view.findViewById(R.id.share_cancel_img);

        mBackground = (LinearLayout) view.findViewById(R.id.share_bg);
        mMessageViewthumbnail = (ImageView) view.findViewById(R.id.message_view_thumbnail);
        mMessageViewText = (TextView) view.findViewById(R.id.message_view_text);
        mPrompt = (TextView) view.findViewById(R.id.prompt_view_text);

        mChannelGridView = (GridView) view.findViewById(R.id.share_channel);

        // All four close and done controls just dismiss the dialog; which ones are visible is
        // decided later by the scheme's navigation settings.
        mClose.setOnClickListener(onClick);
        mCancel.setOnClickListener(onClick);
        mCancelImg.setOnClickListener(onClick);
        mCloseTxt.setOnClickListener(onClick);

    }

    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    protected void setShareScheme(RokoShareScheme scheme) {
        // A null scheme changes nothing, leaving the view hidden. Each section of a non-null
        // scheme is optional and skipped when absent.
        if (scheme != null) {
            if (scheme.backgroundColor != null) {
                mBackground.setBackgroundColor(RokoColorUtils.getColor(scheme.backgroundColor));
            }

            Preview preview = scheme.preview;
            if (preview != null) {
                mPrompt.setText(preview.promptText);
                if (preview.promptTextFont != null) {
                    mPrompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.promptTextFont.size);
                    mPrompt.setTextColor(RokoColorUtils.getColor(preview.promptTextFont.color));
                }

                mMessageViewText.setText(preview.staticText);
                if (preview.staticTextFont != null) {
                    mMessageViewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, preview.staticTextFont.size);
                    mMessageViewText.setTextColor(RokoColorUtils.getColor(preview.staticTextFont.color));
                }

                // Thumbnail priority: first, the first URL of the static image group, if static
                // mode is on and the group has files. Next, the manager's own preview. Then the
                // scheme's preview URI. If none applies, the thumbnail is left as inflated.
                if (preview.useStaticMode && preview.staticImageFileGroup != null
                        && preview.staticImageFileGroup.files != null && preview.staticImageFileGroup.files.size() > 0) {
                    mMessageViewthumbnail.setVisibility(View.VISIBLE);
                    fetcher.loadImage(preview.staticImageFileGroup.getFirstUrl(), mMessageViewthumbnail);
                }else{
                    if (shareManager.preview != null) {
                        mMessageViewthumbnail.setVisibility(View.VISIBLE);
                        mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(shareManager.preview, 240, 400, RokoMobi.getInstance()));
                    }else if (preview.previewUri !=null) {
                        mMessageViewthumbnail.setVisibility(View.VISIBLE);
                        mMessageViewthumbnail.setImageBitmap(RokoTools.createImageThumb(preview.previewUri, 240, 400, RokoMobi.getInstance()));
                    }
                }
            }

            Navigation navigation = scheme.navigation;
            if (navigation != null) {
                if (navigation.closeButtonEnabled) {
                    if (navigation.useTextForCloseButton) {
                        mClose.setVisibility(View.GONE);
                        mCloseTxt.setVisibility(View.VISIBLE);

                        mCloseTxt.setText(navigation.closeButtonText);
                        mCloseTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.closeButtonTextFont.size);
                        mCloseTxt.setTextColor(RokoColorUtils.getColor(navigation.closeButtonTextFont.color));
                    }else{
                        mClose.setVisibility(View.VISIBLE);
                        mCloseTxt.setVisibility(View.GONE);
                        // A drawable already on the navigation object wins over downloading the
                        // close image.
                        if (navigation.closeButtonDrawable != null) {
                            mClose.setImageDrawable(navigation.closeButtonDrawable);
                        } else {
                            fetcher.loadImage(navigation.closeButtonImageFileGroup.getFirstUrl(), mClose);
                        }
                    }
                }else{
                    mClose.setVisibility(View.GONE);
                    mCloseTxt.setVisibility(View.GONE);
                }
                // The done controls sit inside mDoneLayout, so hiding that layout hides both the
                // text and image variants.
                if (navigation.doneButtonEnabled) {
                    mDoneLayout.setVisibility(View.VISIBLE);
                    if (navigation.useTextForDoneButton) {
                        mCancelImg.setVisibility(View.GONE);
                        mCancel.setVisibility(View.VISIBLE);

                        mCancel.setText(navigation.doneButtonText);
                        mCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, navigation.doneButtonTextFont.size);
                        mCancel.setTextColor(RokoColorUtils.getColor(navigation.doneButtonTextFont.color));
                    }else{
                        mCancel.setVisibility(View.GONE);
                        mCancelImg.setVisibility(View.VISIBLE);

                        fetcher.loadImage(navigation.doneButtonImageFileGroup.getFirstUrl(), mCancelImg);
                    }
                }else {
                    mDoneLayout.setVisibility(View.GONE);
                }
            }

            // One column per channel puts all channels in a single row; for example, three enabled
            // channels give a three-column grid. With no channels, the grid is given no adapter
            // and stays empty.
            List<RokoShareChannel> channels = scheme.getEnabledChannels();
            if (channels != null && channels.size() > 0) {
                adapter = new RokoShareChannelAdapter(RokoMobi.getInstance(),fetcher);
                adapter.addAll(channels);
                mChannelGridView.setAdapter(adapter);
                mChannelGridView.setOnItemClickListener(new RokoShareChannelItemClickListener());
                mChannelGridView.setNumColumns(adapter.getCount());
            }
            // Visibility is set last, so the user sees the layout only after all styling above has
            // been applied.
            mBackground.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void show (FragmentManager fm, String tag) {
        super.show (fm, tag);

    }

    /**
     * The flag is set right after super.show, and it is written to the bundle on save so a
     * recreated dialog keeps it.
     */
    public void show (FragmentManager fm, String tag, boolean finishActivityOnDismiss) {

        super.show (fm, tag);
        this.finishActivityOnDismiss = finishActivityOnDismiss;
    }

    private class RokoShareChannelItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The adapter holds only the scheme's enabled channels, so each grid item is a
            // RokoShareChannel whose type is passed to the manager.
            RokoShareChannel channel = (RokoShareChannel)parent.getItemAtPosition(position);
            shareManager.send(channel.getChannelType());
        }
    }
}
