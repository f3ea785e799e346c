package hu.meldalio.futotars.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import hdopen.vivicitta.R;

/**
 * Adapter for simple spinner views.
 */
public class ArraySpinnerAdapter<T> extends ArrayAdapter<T> {
    /**
     * Sets the resources of the spinner.
     *
     * @param items Items.
     */
    public ArraySpinnerAdapter(Context context, T[] items) {
        // Uses the app's own spinner item and drop-down layouts. The second constructor lets
        // callers supply both layouts.
        super(context,
            R.layout.ft_spinner_item,
            items);
        setDropDownViewResource(R.layout.ft_spinner_dropdown_item);
    }

    /**
     * Sets the layout params.
     * @param items Items of the spinner.
     * @param layout Item layout resource.
     * @param dropDownLayout Item layout of the list when expanded.
     */
    public ArraySpinnerAdapter(Context context, T[] items, int layout, int dropDownLayout) {
        super(context, layout, items);
        setDropDownViewResource(dropDownLayout);
    }
}
