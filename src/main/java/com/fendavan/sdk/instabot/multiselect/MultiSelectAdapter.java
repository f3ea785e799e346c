/*
 * Shows a list of text chips in a RecyclerView and tracks which ones the user has picked. Strings
 * become Item objects in items, and filteredItems holds the subset currently shown, narrowed by a
 * case-insensitive prefix match and optionally capped by limit. A click on a chip flips its
 * selected flag, adds it to or removes it from selectedItems, passes that list to the listener and
 * rebinds the row. The fragment reads items, filteredItems and limit directly, so they stay
 * package-visible.
 */
package com.fendavan.sdk.instabot.multiselect;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fendavan.sdk.R;

import java.util.ArrayList;

public class MultiSelectAdapter  extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The selected flag lives on the Item itself, so the same object in items, filteredItems and
     * selectedItems always agrees on its state.
     */
    class Item {
        String text;
        boolean selected;

        public Item(String text) {
            this.text = text;
        }
    }

    interface OnChangeSelectedItemsListener {
        void onChange(ArrayList<Item> selected);
    }

    private final OnChangeSelectedItemsListener listener;
    ArrayList<Item> items = new ArrayList<>();
    /**
     * Holds the same Item objects as items, never copies, so selection survives any change of
     * filter.
     */
    ArrayList<Item> filteredItems = new ArrayList<>();
    /**
     * Kept in click order; resetFilter swaps in a fresh empty list instead of clearing this one.
     */
    private ArrayList<Item> selectedItems = new ArrayList<>();

    private final Resources resources;
    /**
     * -1 means no cap; otherwise only the first limit chips of filteredItems are shown, e.g. 10
     * filtered chips with limit 3 shows 3.
     */
    public int limit = -1;

    public MultiSelectAdapter(String[] items, Resources resources, OnChangeSelectedItemsListener listener) {
        for (String text : items) {
            this.items.add(new Item(text));
        }
        this.resources = resources;
        this.filteredItems.addAll(this.items);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.multiselect_chip, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Position indexes the filtered list, not the full list.
        final Item item = filteredItems.get(position);
        if (item.selected) {
            holder.container.setBackgroundResource(R.drawable.chip_selected_bg);
            holder.text.setTextColor(resources.getColor(android.R.color.white));
        } else {
            holder.container.setBackgroundResource(R.drawable.chip_normal_bg);
            holder.text.setTextColor(resources.getColor(android.R.color.black));
        }
        holder.text.setText(item.text);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.selected = !item.selected;
                if (item.selected) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }
                if (listener != null) {
                    listener.onChange(selectedItems);
                }
                // Rebinding restyles this chip with the selected or normal background and text
                // colour.
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        Item item = filteredItems.get(position);
        // 0 = selected chip, 1 = unselected chip
        if (item.selected) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        if (limit != -1) {
            return Math.min(filteredItems.size(), limit);
        } else {
            return filteredItems.size();
        }
    }

    /**
     * Builds new Item objects with no selection and shows all of them, dropping any filter in
     * effect.
     */
    public void setItems(String[] items) {
        this.items.clear();
        for (String value : items) {
            this.items.add(new Item(value));
        }
        this.filteredItems.clear();
        this.filteredItems.addAll(this.items);
        notifyDataSetChanged();
    }

    /**
     * Matches by exact text; each matching Item is marked and appended, and the change listener is
     * not called.
     */
    public void setSelectedItems(String[] selectedItems) {
        for (Item item : items) {
            for (String _item:selectedItems) {
                if (item.text.equals(_item)) {
                    item.selected = true;
                    this.selectedItems.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces filteredItems with a new list; e.g. "ca" keeps "Cat" and "camera" but not "Scar",
     * and an empty filter keeps every item.
     */
    public void filter(String filter) {
        filteredItems = new ArrayList<>();
        for (Item item : items) {
            if (item.text.toLowerCase().startsWith(filter.toLowerCase())) {
                filteredItems.add(item);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Texts come out in the order the chips were selected.
     */
    public String[] getSelectedItems() {
        ArrayList<String> selected = new ArrayList<>();
        for (Item item : selectedItems) {
            selected.add(item.text);
        }
        return selected.toArray(new String[selected.size()]);
    }

    /**
     * Unselects every item, shows the full list with no cap and empties the selection without
     * calling the listener.
     */
    void resetFilter() {
        for (Item item: items) {
            item.selected = false;
        }
        filteredItems = new ArrayList<>(items);
        limit = -1;
        selectedItems = new ArrayList<>();
        notifyDataSetChanged();
    }
}
