/*
 * Hosts the chat screen for a Chat passed in the launching intent, acting as the view that the
 * presenter drives through the InstabotView methods. Presenter requests such as adding balloons,
 * showing free-text or multi-select input, and closing are not applied to the views at once.
 * Instead they are wrapped as delayed UITasks in an InstabotQueue. A DataFragment found by tag
 * holds the presenter, adapter and dumped pending tasks across recreation: onSaveInstanceState
 * stores them, and onCreate or onRestart puts them back. Tasks made by an earlier instance reach
 * the live one through current(), and user input returns to the presenter as action positions or
 * selected options.
 */
package com.fendavan.sdk.instabot;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.http.RokoWebViewActivity;
import com.fendavan.sdk.instabot.InstabotResponse.Data.ConversationTree;
import com.fendavan.sdk.instabot.balloons.Balloon;
import com.fendavan.sdk.instabot.entities.Chat;
import com.fendavan.sdk.instabot.multiselect.MultiSelectFragment;
import com.fendavan.sdk.rokomobi.AppLifecycle;
import com.fendavan.sdk.rokomobi.RokoLifecycle;
import com.fendavan.sdk.tools.ActivityUtils;

import java.util.regex.Matcher;

public class InstabotActivity extends AppCompatActivity implements InstabotView {

    private static final String TAG = InstabotActivity.class.getSimpleName();
    /**
     * Bundle key for whether the multi-select panel was showing; written in onSaveInstanceState
     * and read in onRestoreInstanceState.
     */
    public static final String IS_MULTISELECT_VISIBLE = "isMultiselectVisible";

    private InstabotPresenter presenter;
    private DataFragment dataFragment;
    private InstabotConversationAdapter adapter;

    private ImageButton closeButton;
    private RecyclerView recyclerView;
    private EditText freeTextInput;
    private View freeTextBlock;
    private InstabotConversationAdapter.OnActionListener onActionListener;
    private DatePicker datePicker;
    private RelativeLayout rootView;
    private InstabotQueue instabotQueue;
    private RokoLifecycle.Callback lifecycleCallback;
    private OnScrollRequestListener onScrollRequestListener;
    private View multiSelectContainer;
    private MultiSelectFragment multiSelectFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instabot_layout);
        multiSelectContainer = findViewById(R.id.multiselect_fragment_wrapper);
        multiSelectFragment = (MultiSelectFragment) getFragmentManager().findFragmentById(R.id.multiselect_fragment);
        rootView = (RelativeLayout) findViewById(R.id.instabot);
        freeTextBlock = findViewById(R.id.freeTextBlock);
        recyclerView = (RecyclerView) findViewById(R.id.chat);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        closeButton = (ImageButton) findViewById(R.id.close_button);
        freeTextInput = (EditText) freeTextBlock.findViewById(R.id.freeTextInput);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // Starts the picker on the first day of January of its current year. The listener mirrors
        // each change into the input as month/day/year, adding 1 because DatePicker months are
        // zero-based, so month 0 day 1 is written 1/1/ followed by the year.
        datePicker.init(datePicker.getYear(), 0, 1, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                freeTextInput.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
            }
        });

        // 0 when the extra is missing; used for logging, the presenter and session events.
        long conversationId = getIntent().getLongExtra("conversationId", 0);
        final Chat chat = (Chat) getIntent().getSerializableExtra("chat");
        // Without a Chat nothing can be drawn, so the activity finishes before any presenter,
        // queue listener or lifecycle callback exists.
        if (chat == null) {
            Log.e(TAG, "Can't open Instabot with conversationId: " + conversationId + "\". Intent does not contain instabotData!");
            finish();
            return;
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The presenter is assigned further down in onCreate, on both the fresh and
                // restored paths.
                presenter.forceCloseView();
            }
        });

        final InstabotScheme instabotScheme = (InstabotScheme) getIntent().getSerializableExtra("customScheme");
        final InstabotStylesRepository[] styles = new InstabotStylesRepository[1];
        // One repository built from the conversation's message style, application name and scheme;
        // the scheme is null when the intent has no customScheme extra.
        styles[0] = new InstabotStylesRepository(chat.conversation.messageStyle, chat.conversation.applicationName, instabotScheme);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Balloon limits come from the shorter screen side: on 1080 by 1920 pixels the max width
        // is 648, the min width 216, and the max height the rich media button height plus 648.
        int maxWidth = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.6);
        int minWidth = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.2);
        int maxHeight = (int) getResources().getDimension(R.dimen.rich_media_button_height) + maxWidth;
        styles[0].setLayoutParameters(maxWidth, minWidth, maxHeight);

        onActionListener = new InstabotConversationAdapter.OnActionListener() {
            @Override
            public void doActionForPosition(int position) {
                // Adapter actions go to the presenter by list position.
                presenter.onCallActionWith(position);
            }
        };

        onScrollRequestListener = new OnScrollRequestListener() {
            @Override
            public void onScrollRequest() {
                // Scroll requests are queued with a 200 ms delay instead of scrolling at once.
                instabotQueue.put(new UITask(200) {
                    @Override
                    void execute() {
                        // Uses the adapter's recycler, which is rebound to the new RecyclerView
                        // after recreation.
                        adapter.getRecycler().scrollToPosition(adapter.getItemCount() - 1);
                    }
                });
            }
        };

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Anchors the list content to the bottom, as in a chat.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        instabotQueue = new InstabotQueue();

        FragmentManager fm = getFragmentManager();
        dataFragment = (DataFragment) fm.findFragmentByTag("data");
        // No retained fragment means a fresh start: build the presenter and start the
        // conversation. Otherwise re-queue the tasks dumped in onSaveInstanceState, rebind the
        // retained adapter to the new RecyclerView, and let the presenter restore any free-text
        // input. Tasks made by the old instance act on this one through current().
        if (dataFragment == null) {
            adapter = new InstabotConversationAdapter(styles[0], this, onActionListener, onScrollRequestListener);
            adapter.setRecycler(recyclerView);
            recyclerView.setAdapter(adapter);
            presenter = buildPresenter();
            presenter.attachView(this);
            // The conversation is started only on a fresh start; on recreation the retained
            // presenter keeps its state.
            presenter.initConversation(conversationId, chat.objectId);
            // Dataless fragment, used to retain objects across configuration changes.
            dataFragment = new DataFragment();
            // The tag must match the lookup above so the next onCreate finds this fragment.
            fm.beginTransaction().add(dataFragment, "data").commit();
        } else {
            instabotQueue.put(dataFragment.getTaskList());
            adapter = dataFragment.getAdapter();
            adapter.setRecycler(recyclerView);
            recyclerView.setAdapter(adapter);
            presenter = dataFragment.getPresenter();
            presenter.attachView(this);
            presenter.checkFreeInput();
        }
        // Styles are applied in both branches because the root view and fragment view are new with
        // every layout inflation.
        styles[0].getStyle("background").applyTo(rootView);
        styles[0].getStyle("multiselect").applyTo(multiSelectFragment.getView());
        lifecycleCallback = new RokoLifecycle.Callback() {
            // nanoTime start of the visible session, reset each time the app returns to the
            // foreground.
            private long sessionStartTime = System.nanoTime();
            @Override
            public void appForeground() {
                sessionStartTime = System.nanoTime();
            }

            @Override
            public void appBackground() {
                // Each move to the background reports a session end with the chat id, conversation
                // id and that start time.
                InstabotLogger.fireSessionEndEvent(chat.objectId, conversationId, sessionStartTime);
            }
        };
        // Removed in onDestroy; never added when onCreate exits early.
        AppLifecycle.addListener(lifecycleCallback);

        multiSelectFragment.setOnSendListener(new MultiSelectFragment.OnSendListener() {
            @Override
            public void onSend(String[] send) {
                // The panel is hidden before the selection reaches the presenter.
                multiSelectContainer.setVisibility(View.GONE);
                presenter.onSelectOptions(send);
            }
        });
    }

    /**
     * The activity that queued view tasks act on. After a rotation the retained data fragment is
     * attached to the new instance; once it is detached, this one.
     */
    private InstabotActivity current() {
        return dataFragment.getActivity() != null ? (InstabotActivity) dataFragment.getActivity() : this;
    }

    protected InstabotPresenter buildPresenter() {
        // Called only on a fresh start; a subclass can override it to supply another presenter.
        return new InstabotPresenterImpl();
    }

    private void showFreeTextInputBlock(final ConversationTree conversationTree) {
        freeTextBlock.setVisibility(View.VISIBLE);
        // Date mode only when fieldType is exactly dateTime; a null customProperty or fieldType
        // gives plain input.
        boolean isDateTime = conversationTree.customProperty != null
                && conversationTree.customProperty.fieldType != null
                && "dateTime".equals(conversationTree.customProperty.fieldType);
        if (isDateTime) {
            datePicker.setVisibility(View.VISIBLE);
            // Disabled so only the picker changes the text; it starts with the picker's current
            // date in the same format as the listener.
            freeTextInput.setEnabled(false);
            freeTextInput.setText((datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear());
        } else {
            if (conversationTree.customProperty != null &&
                    conversationTree.customProperty.fieldType != null &&
                    "integer".equals(conversationTree.customProperty.fieldType)) {
                // integer fields get the numeric keyboard; any other type, including no
                // customProperty, gets text.
                freeTextInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                freeTextInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        // Each call sets a new listener, so a send acts on the conversationTree of the latest
        // call.
        freeTextBlock.findViewById(R.id.freeTextSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String text = freeTextInput.getText().toString();
                // Empty input is ignored. With no valueFormat, text is accepted as typed.
                // Otherwise, unless a phone number is required, an email anywhere in the text wins,
                // and only that email is sent. Next,
                // a 10-digit phone number with optional dashes after the 3rd and 6th digits is
                // tried. On failure, "resend" keeps the input open, "continue" shows the error and
                // still accepts, and any other value does nothing.
                if (!text.isEmpty()) {
                    if (!hasValueFormat()) {
                        acceptAnswer(text);
                    } else if (!"phoneNumber".equals(conversationTree.customProperty.valueFormat) && containsEmail(text)) {
                        acceptAnswer(getFirstEmail(text));
                    } else if (isValidPhoneNumber(text)) {
                        acceptAnswer(text);
                    } else if ("resend".equals(conversationTree.actionOnValidationError)) {
                        showValidationErrorMessage();
                    } else if ("continue".equals(conversationTree.actionOnValidationError)) {
                        showValidationErrorMessage();
                        acceptAnswer(text);
                    }
                }
            }

            // Resets the block for the next question and hides the keyboard, then writes the
            // answer into the first action's buttonText and runs action 0 through the presenter.
            // An empty actions list makes get(0) throw.
            private void acceptAnswer(String text) {
                freeTextInput.setText("");
                freeTextBlock.setVisibility(View.GONE);
                datePicker.setVisibility(View.GONE);
                // Re-enabled because date mode disabled it.
                freeTextInput.setEnabled(true);

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(freeTextBlock.getWindowToken(), 0);

                conversationTree.actions.get(0).buttonText = text;
                onActionListener.doActionForPosition(0);
            }

            private void showValidationErrorMessage() {
                // With no message set, resend shows nothing and continue accepts silently.
                if (conversationTree.validationErrorMessage != null) {
                    presenter.showError(conversationTree.validationErrorMessage);
                }
            }

            private boolean hasValueFormat() {
                return conversationTree.customProperty != null && conversationTree.customProperty.valueFormat != null;
            }

            private boolean containsEmail(String text) {
                final Matcher m = Patterns.EMAIL_ADDRESS.matcher(text);
                return m.find();
            }

            private String getFirstEmail(String text) {
                final Matcher m = Patterns.EMAIL_ADDRESS.matcher(text);
                // Only reached after containsEmail matched, so find succeeds and group returns the
                // first match.
                m.find();
                return m.group();
            }

            private boolean isValidPhoneNumber(String text) {
                // The whole text must be 10 digits with optional dashes: 1234567890 and
                // 123-456-7890 pass, 123 456 7890 fails. Always false unless valueFormat is
                // phoneNumber.
                return conversationTree.customProperty != null && "phoneNumber".equals(conversationTree.customProperty.valueFormat) && text.matches("^[0-9]{3}-?[0-9]{3}-?[0-9]{4}$");
            }
        });

        // Date mode shows no keyboard because typing is disabled there.
        if (!isDateTime) {
            freeTextInput.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(freeTextInput, 0);
        }
        final Handler handler = new Handler();
        // Scrolls to the last item 100 ms after the block was made visible.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToBottom();
            }
        }, 100);
    }

    private void scrollToBottom() {
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void showAppPage(String data) {
        // Implicit intent whose action comes from settings, carrying data under parameters; the
        // chat finishes whether or not the start succeeds.
        Intent broadcastIntent = new Intent(RokoMobi.getSettings().getInstabotActivity());
        broadcastIntent.putExtra("parameters", data);
        ActivityUtils.safeStartActivity(this, broadcastIntent);
        finish();
    }

    @Override
    public void openMailLink(String url) {
        // SENDTO with the url as data, such as a mailto URI, is handled by a mail app.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        ActivityUtils.safeStartActivity(this, intent);
        finish();
    }

    @Override
    public void openHttpLink(String url) {
        // Opens the link in the SDK's web view activity, passing it under URL.
        Intent intent = new Intent(this, RokoWebViewActivity.class);
        intent.putExtra("URL", url);
        ActivityUtils.safeStartActivity(this, intent);
        finish();
    }

    @Override
    public void close() {
        // Unlike forceClose, the close goes through the queue as a task.
        closeWithDelay(0);
    }

    @Override
    public void closeWithDelay(long delay) {
        instabotQueue.put(new UITask(delay) {
            @Override
            void execute() {
                // current() makes a close queued before a rotation finish the live instance.
                current().finish();
            }
        });
    }

    @Override
    public void forceClose() {
        // Finishes at once, bypassing the queue.
        finish();
    }

    @Override
    public void showMultiSelect(final String[] optionKeys) {
        // The panel appears after a 1000 ms delay, on the live instance.
        instabotQueue.put(new UITask(1000) {
            @Override
            void execute() {
                current().multiSelectContainer.setVisibility(View.VISIBLE);
                current().multiSelectFragment.setItems(optionKeys);
            }
        });
    }

    @Override
    public void showFreeTextInput(final ConversationTree customProperty) {
        showFreeTextInputWithDelay(0, customProperty);
    }

    @Override
    public void showFreeTextInputWithDelay(long delay, final ConversationTree customProperty) {
        instabotQueue.put(new UITask(delay) {
            @Override
            void execute() {
                current().showFreeTextInputBlock(customProperty);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // onCreate may have finished early, before these were set up
        if (instabotQueue != null) {
            instabotQueue.shutdown();
        }
        if (presenter != null) {
            // The retained presenter is attached again by the next onCreate.
            presenter.detachView();
        }
        if (lifecycleCallback != null) {
            AppLifecycle.removeListener(lifecycleCallback);
        }
        super.onDestroy();
    }

    @Override
    public void showBalloons(Balloon... balloons) {
        showBalloonsWithDelay(0, balloons);
    }

    @Override
    public void showBalloonsWithDelay(long delay, Balloon... balloons) {
        // Balloons are added by a queued task after the given delay, not at once.
        instabotQueue.put(new AddBalloonsTask(delay, balloons));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The pending tasks are taken out of the queue, and together with the presenter and
        // adapter they are parked in the retained fragment for the next onCreate, or for onRestart
        // if the activity is not recreated.
        dataFragment.setTaskList(instabotQueue.dump());
        dataFragment.setPresenter(presenter);
        dataFragment.setAdapter(adapter);
        // Only VISIBLE is restored in onRestoreInstanceState; otherwise the panel keeps the
        // layout's default.
        outState.putBoolean(IS_MULTISELECT_VISIBLE, multiSelectContainer.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the same instance comes back without being recreated, the tasks dumped in
        // onSaveInstanceState are queued again.
        instabotQueue.put(dataFragment.getTaskList());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean(IS_MULTISELECT_VISIBLE)) {
            multiSelectContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the presenter instead of the default finish.
        presenter.forceCloseView();
    }

    /**
     * Adds balloons to the shared adapter and scrolls down. Because the adapter is retained and
     * rebound in onCreate, a task from an older instance still reaches the new RecyclerView.
     */
    class AddBalloonsTask extends UITask {
        Balloon[] balloons;

        AddBalloonsTask(Balloon[] balloons) {
            this.balloons = balloons;
        }

        AddBalloonsTask(long milliseconds, Balloon[] balloons) {
            super(milliseconds);
            this.balloons = balloons;
        }

        @Override
        void execute() {
            adapter.addItems(balloons);
            final RecyclerView recyclerView = adapter.getRecycler();
            // No scroll when the adapter has no recycler bound.
            if (recyclerView != null) {
                // Posted to the view's queue so the smooth scroll runs after the added items are
                // handled.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                });
            }
        }
    }

    /**
     * Passed to the adapter; its requests end in the queued scroll set up in onCreate.
     */
    public interface OnScrollRequestListener {
        void onScrollRequest();
    }
}
