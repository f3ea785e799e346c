package hu.meldalio.futotars.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for optional sport type spinner. Provides different views
 * for drop-down list and chosen item.
 *
 * Custom adapter gives the opportunity to differentiate the items being shown
 * when the list is hidden and not.
 *
 * Items also yield colored icons and filters. Both of these are being color-filtered
 * based on the sport types color identifier stored in the sport type wrapper class
 */
public class SportTypeAdapter extends ArrayAdapter<SportTypeAdapter.SportType> {
    /**
     * Holds the list of sport types to display.
     */
    private List<SportType> sportTypes;

    /**
     * Stores spinner reference in order to change the background
     * of items based on their status.
     */
    private Spinner spinner;

    /**
     * Caches the default icon tint of the drop-down list items.
     * It is derived from the theme.
     */
    private int secondaryTextColor;

    /**
     * Caches the color used to render sport type item text.
     * It is derived from the theme.
     */
    private int primaryTextColor;

    /**
     * The layout of an item. Had to differ from the defaults provided
     * by {@link ArrayAdapter}, as those are rendering single text views.
     * This layout resource consists text view and icon, each is used
     * and resolved via different resources.
     */
    private int itemLayout = R.layout.ft_icon_spinner_item;

    /**
     * Creates an instance of the adapter, providing the data to display.
     * All the predefined sport types are created and rendered, having their
     * icons rendered based on theme color.
     *
     * @param context Adapter context.
     * @param spinner Spinner to apply the adapter.
     * @return The adapter instance.
     */
    public static SportTypeAdapter create(Context context, Spinner spinner) {
        // List order fixes the spinner positions. The type ids run 1 to 4 in the same order.
        List<SportType> types = new ArrayList<>();
        // Running takes the theme's primary colour, while the other types use their own
        // attributes.
        types.add(new SportType(1,
            R.drawable.directions_run,
            R.string.sport_type_run,
            UiHelper.resolveThemeColor(context, com.fendavan.sdk.R.attr.colorPrimary)));
        types.add(new SportType(2,
            R.drawable.directions_bike,
            R.string.sport_type_cycle,
            UiHelper.resolveThemeColor(context, R.attr.colorCycling)));
        types.add(new SportType(3,
            R.drawable.directions_walk,
            R.string.sport_type_walk,
            UiHelper.resolveThemeColor(context, R.attr.colorWalking)));
        types.add(new SportType(4,
            R.drawable.accessibility,
            R.string.sport_type_other,
            UiHelper.resolveThemeColor(context, R.attr.colorOther)));
        return new SportTypeAdapter(context, types, spinner);
    }

    /**
     * Constructor, configuring the adapter.
     *
     * @param context Activity context.
     * @param types   Available sport types.
     * @param spinner The spinner to insert the adapter.
     */
    public SportTypeAdapter(Context context, List<SportType> types, Spinner spinner) {
        // Every view is built by bindView from itemLayout, so the layout passed to super is never
        // inflated through ArrayAdapter's own view methods.
        super(context, R.layout.ft_icon_spinner_item, types);
        this.sportTypes = types;
        // Theme colours are resolved once here. A theme change is only picked up by a new adapter.
        this.secondaryTextColor = UiHelper.resolveThemeColor(context, R.attr.secondaryText);
        this.primaryTextColor = UiHelper.resolveThemeColor(context, R.attr.primaryText);
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, false);
    }

    /**
     * Binds the view according to the state of the view.
     * Changes the background of the view based on the open/closed state.
     * When closed, a "dropdown arrow" must be shown, so we have to draw the
     * badge background additional to the pretty icon.
     *
     * When open, we have to filter the view with the same color as the icon
     * and draw activated background in the secondary color.
     *
     * @param position     Position of the actual item.
     * @param convertView  Reused view.
     * @param parent       Parent container.
     * @param isList       Whether the view is being rendered in the dropdown list.
     * @return Rendered view.
     */
    private View bindView(int position, View convertView, ViewGroup parent, boolean isList) {
        // convertView is ignored, so a fresh view is inflated on every call.
        View view = LayoutInflater.from(getContext()).inflate(itemLayout, parent, false);
        final AppCompatTextView text = (AppCompatTextView) view.findViewById(com.fendavan.sdk.R.id.text);
        // position indexes sportTypes, which is the same list handed to super, so both stay
        // aligned.
        text.setText(sportTypes.get(position).labelRes);
        AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.icon);
        icon.setImageResource(sportTypes.get(position).iconRes);

        if (!isList) {
            // The empty state set matches every state, so the closed spinner always shows the
            // type's own colour.
            ColorStateList list = new ColorStateList(new int[][]{new int[0]},
                new int[]{sportTypes.get(position).colorValue});

            icon.setSupportBackgroundTintList(list);
            text.setTextColor(list);

            // The drop-down line background only shows while the spinner is enabled. It is
            // re-evaluated only when the spinner requests the view again.
            if (spinner.isEnabled()) {
                text.setBackgroundResource(UiHelper.resolveThemeResourceId(getContext(), R.attr.dropdownLineBg));
            } else {
                text.setBackgroundResource(android.R.color.transparent);
            }
        } else {
            // ColorStateList takes the first matching state set, so activated and pressed must
            // stay ahead of the empty default. Idle list items use the secondary colour.
            ColorStateList bgList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed},
                new int[0]},
                new int[]{sportTypes.get(position).colorValue,
                    sportTypes.get(position).colorValue,
                    secondaryTextColor});

            ColorStateList textList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed},
                new int[0]},
                new int[]{sportTypes.get(position).colorValue,
                    sportTypes.get(position).colorValue,
                    primaryTextColor});

            icon.setSupportBackgroundTintList(bgList);
            text.setTextColor(textList);
        }

        return view;
    }

    /**
     * Utility class to wrap sport type entity. Holds all the necessary
     * information for rendering item view. It is used for getting
     * the sport type specific color filters and holds the type identifier.
     */
    public static final class SportType {
        /**
         * The sport type identifier to get this sport type item.
         */
        private int typeId;

        /**
         * Resource identifier of item icon.
         */
        private int iconRes;

        /**
         * Resource identifier of item label.
         */
        private int labelRes;

        /**
         * Base color of the sport type.
         */
        private int colorValue;

        /**
         * Creates an instance
         * @param typeId       The sport type id.
         * @param iconRes      Resource id of the icon image.
         * @param labelRes     Resource id of the text.
         * @param colorValue   Sport type's base color.
         */
        public SportType(int typeId, int iconRes, int labelRes, int colorValue) {
            this.typeId = typeId;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.colorValue = colorValue;
        }

        /**
         * Instantiates a sport type wrapper holding only the type identifier.
         *
         * @param typeId The type to wrap.
         */
        public SportType(int typeId) {
            // Icon, label and colour stay 0 here. Such an instance can be compared, for example
            // through ArrayAdapter.getPosition, but not rendered.
            this.typeId = typeId;
        }

        /**
         * Gets the sport type identifier.
         *
         * @return Sport type.
         */
        public int getTypeId() {
            return typeId;
        }

        /**
         * Gets the resource identifier of the item icon.
         *
         * @return Icon resource.
         */
        public int getIconRes() {
            return iconRes;
        }

        /**
         * Gets the resource identifier of the item label.
         *
         * @return Label resource.
         */
        public int getLabelRes() {
            return labelRes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SportType that = (SportType) o;

            // Equality and hashCode rely on typeId alone, so an id-only instance matches the full
            // item.
            return typeId == that.typeId;
        }

        @Override
        public int hashCode() {
            return typeId;
        }
    }
}
