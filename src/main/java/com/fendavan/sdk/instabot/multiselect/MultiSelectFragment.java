/*
 * Combines a search field, a horizontally scrolling chip list and a send button into one picker.
 * Typing filters the adapter; focusing the field collapses the list into a single row capped to
 * the chips that fit, with a more button, while losing focus, pressing back or tapping more
 * expands it into a three-row grid. The adapter's change listener keeps the send button enabled
 * only while at least one chip is selected. Sending hands the selected texts to OnSendListener and
 * then resets everything after a short delay. The full list, the filter text and the selection are
 * saved to and restored from the instance state bundle.
 */
package com.fendavan.sdk.instabot.multiselect;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendavan.sdk.R;
import com.fendavan.sdk.internal.AbstractTextWatcher;

import java.util.ArrayList;

public class MultiSelectFragment extends Fragment {
    /**
     * Tracks whether the list is the capped single row or the full three-row grid; the text
     * watcher reads it to decide whether to recompute the cap.
     */
    private Mode mode = Mode.EXPANDED;
    private ImageView clearButton;
    private View moreButton;
    private MultiSelectAdapter adapter;
    private ImageView sendButton;

    /**
     * The listener gets the selection before reset runs, because reset empties it.
     */
    public void send() {
        if (onSendListener != null) {
            onSendListener.onSend(adapter.getSelectedItems());
        }
        reset();
    }

    private RecyclerView multiSelect;

    /**
     * Gates both the send button and the keyboard's send action.
     */
    private boolean sendButtonEnabled;
    private SearchEditText searchField;
    private OnSendListener onSendListener;
    private boolean clearedByButton;

    public MultiSelectFragment() {
    }

    /**
     * Replaces the adapter entirely, so it needs multiSelect, which is only set in onCreateView.
     */
    public void setItems(String[] items) {
        adapter = new MultiSelectAdapter(items, getResources(), new MultiSelectAdapter.OnChangeSelectedItemsListener() {
            @Override
            public void onChange(ArrayList<MultiSelectAdapter.Item> selected) {
                sendButtonEnabled = selected.size() > 0;
                changeStateOfSendButton(sendButtonEnabled);
            }
        });
        multiSelect.setAdapter(adapter);
    }

    public void setOnSendListener(OnSendListener listener) {
        this.onSendListener = listener;
    }

    public interface OnSendListener {
        void onSend(String[] selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout inflate = (RelativeLayout) inflater.inflate(R.layout.multiselect_layout, container, false);

        multiSelect = (RecyclerView) inflate.findViewById(R.id.multiselect);
        sendButton = (ImageView) inflate.findViewById(R.id.send_button);
        searchField = (SearchEditText) inflate.findViewById(R.id.search_bar);
        clearButton = (ImageView) inflate.findViewById(R.id.clear_button);
        moreButton = inflate.findViewById(R.id.more_button);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
                // A focus change arriving with this click is skipped once, so clearing the text
                // through the button does not switch between collapsed and expanded.
                clearedByButton = true;
                // Clears the flag after the current events are handled, so a click that brings no
                // focus change does not swallow a later one.
                searchField.post(new Runnable() {
                    @Override
                    public void run() {
                        clearedByButton = false;
                    }
                });
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand();
            }
        });

        searchField.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The adapter is filtered first so the collapsed cap and the more button below are
                // worked out against the new list.
                adapter.filter(s.toString());
                if (mode == Mode.COLLAPSED) {
                    // Collapsing again lays out the filtered chips and recounts how many fit.
                    collapse();
                } else {
                    adapter.notifyDataSetChanged();
                    if (adapter.limit >= adapter.filteredItems.size()) {
                        moreButton.setVisibility(View.GONE);
                    } else {
                        if (mode == Mode.COLLAPSED) {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The clear button is shown only while there is text to clear.
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Consumes the flag set by the clear button and ignores this one focus change.
                if (clearedByButton) {
                    clearedByButton =false;
                    return;
                }
                // Gaining focus shows the compact row so the keyboard has room; losing it restores
                // the grid.
                if (hasFocus) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true even when nothing is sent, so the editor action is always consumed.
                if (actionId == EditorInfo.IME_ACTION_SEND && sendButtonEnabled) {
                    send();
                }
                return true;
            }
        });
        // The back key that closes the keyboard also expands the list.
        searchField.setOnHideKeyboardListener(new SearchEditText.OnHideKeyboardListener() {
            @Override
            public void onHideKeyboard() {
                expand();
            }
        });

        // Starts with an empty adapter so the list has one before setItems is called.
        adapter = new MultiSelectAdapter(new String[0], getResources(), new MultiSelectAdapter.OnChangeSelectedItemsListener() {
            @Override
            public void onChange(ArrayList<MultiSelectAdapter.Item> selected) {
                sendButtonEnabled = selected.size() > 0;
                changeStateOfSendButton(sendButtonEnabled);
            }
        });
        multiSelect.setAdapter(adapter);
        // Three rows that scroll horizontally form the expanded grid.
        multiSelect.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendButtonEnabled) {
                    send();
                }
            }
        });
        return inflate;
    }

    /**
     * Stores the flag and swaps the arrow icon to match.
     */
    private void changeStateOfSendButton(boolean sendButtonEnabled) {
        this.sendButtonEnabled = sendButtonEnabled;
        if (this.sendButtonEnabled) {
            sendButton.setImageResource(R.drawable.arrow);
        } else {
            sendButton.setImageResource(R.drawable.arrow_disabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the full list, not the filtered one, so restore can rebuild it and apply the
        // filter again.
        outState.putString("filter", searchField.getText().toString());
        String[] items = new String[adapter.items.size()];
        for (int i=0;i<adapter.items.size();i++) {
            items[i] = adapter.items.get(i).text;
        }
        outState.putStringArray("items", items);
        outState.putStringArray("selectedItems", adapter.getSelectedItems());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // Restore runs in order: a new adapter from the saved list, then the filter, then the
        // selection, with send enabled only if something was selected.
        String[] items = savedInstanceState.getStringArray("items");
        if (items != null && items.length > 0) {
            setItems(items);
            adapter.filter(savedInstanceState.getString("filter", ""));
            String[] selectedItems = savedInstanceState.getStringArray("selectedItems");
            if (selectedItems != null && selectedItems.length > 0) {
                adapter.setSelectedItems(selectedItems);
                changeStateOfSendButton(true);
            } else {
                changeStateOfSendButton(false);
            }
        } else {
            changeStateOfSendButton(false);
        }
    }

    /**
     * Subtracts the width of each laid-out child from the list's width until the total goes
     * negative and counts the ones that fit. E.g. width 500 with left padding 20 leaves 480;
     * children of 200, 200 and 150 leave 280, 80 and -70, so 2 fit. The result is at least 1 and
     * at most the filtered count, which makes it 0 when nothing matches.
     */
    private int calculateLimit() {
        int viewWidth = multiSelect.getWidth() - multiSelect.getPaddingLeft();
        int visibleItems = 0;
        for (int i=0;i<multiSelect.getChildCount();i++) {
            View view = multiSelect.getLayoutManager().getChildAt(i);
            viewWidth -= view.getWidth();
            if (viewWidth < 0) {
                break;
            }
            visibleItems ++;
        }
        return Math.min(Math.max(visibleItems, 1), adapter.filteredItems.size());
    }

    /**
     * Removes the cap, switches to the three-row grid, hides the keyboard and moves focus to the
     * list.
     */
    private void expand() {
        mode = Mode.EXPANDED;
        adapter.limit = -1;
        multiSelect.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL));
        adapter.notifyDataSetChanged();

        InputMethodManager imm = (InputMethodManager) multiSelect.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        multiSelect.requestFocus();
        // After 100 ms the list is rebound and made visible and the more button hidden.
        multiSelect.postDelayed(new Runnable() {
            @Override
            public void run() {
                    adapter.notifyDataSetChanged();
                    multiSelect.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);
            }
        }, 100);

    }

    /**
     * Shows the more button first if the previous cap hid some chips, then lifts the cap so every
     * chip is laid out in one row.
     */
    private void collapse() {
        if (adapter.limit < adapter.filteredItems.size()) {
            moreButton.setVisibility(View.VISIBLE);
        }
        adapter.limit = -1;
        multiSelect.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Runs after layout so calculateLimit can measure the real child widths.
        multiSelect.post(new Runnable() {
            @Override
            public void run() {
                int newLimit = calculateLimit();
                // Skips the rebind when the count has not changed.
                if (adapter.limit == newLimit) return;

                adapter.limit = newLimit;
                adapter.notifyDataSetChanged();
                // Checks again after the rebind so the more button appears only when some filtered
                // chips are left out.
                multiSelect.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter.limit >= adapter.filteredItems.size()) {
                            moreButton.setVisibility(View.GONE);
                        } else {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        // Mode is set at once, although the cap is applied only later by the posted task.
        mode = Mode.COLLAPSED;
    }

    private void reset() {
        // Clearing the text makes the text watcher filter again before the delayed reset runs.
        searchField.setText("");
        multiSelect.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 100 ms the selection and cap are cleared, send is disabled and the list is
                // expanded.
                adapter.resetFilter();
                sendButton.setImageResource(R.drawable.arrow_disabled);
                sendButtonEnabled = false;
                expand();
            }
        }, 100);
    }

    private enum Mode {
        COLLAPSED, EXPANDED
    }
}
