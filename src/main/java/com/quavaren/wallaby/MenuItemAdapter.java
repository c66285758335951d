/*
 * Array adapter that shows features as a list of names, with the layout and text style chosen by
 * the fullMenu flag. The full menu shows names as they are, while the other style uses a different
 * layout and upper-cases the names in the default locale. Rows reuse recycled views and keep their
 * TextView in a SimpleHolder stored as the view's tag.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import java.util.List;
import java.util.Locale;

public class MenuItemAdapter extends ArrayAdapter<Feature> {
    public final LayoutInflater _layoutInflater;

    public final int _textColor;

    public final Locale defaultLocale;

    public final boolean fullMenu;

    public MenuItemAdapter(Context context, int textColor, boolean fullMenu) {
        // Resource id 0 is never used for inflation, because getView picks its own layout.
        super(context, 0);
        _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _textColor = textColor;
        defaultLocale = Locale.getDefault();
        this.fullMenu = fullMenu;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewId = fullMenu ? R.layout.tablet_menu_item : R.layout.home_menu_item;

        // The layout depends only on fullMenu, which is fixed for each adapter, so a recycled view
        // always has the right layout.
        if (convertView == null) {
            convertView = _layoutInflater.inflate(viewId, parent, false);
        }

        SimpleHolder holder = SimpleHolder.get(convertView, _textColor);
        Feature item = getItem(position);
        if (item != null) {
            holder.name.setText(fullMenu ? item.getName() : item.getName().toUpperCase(defaultLocale));
        }

        return convertView;
    }

    public void setData(List<Feature> data) {
        this.clear();
        if (data != null) {
            this.addAll(data);
        }
    }

    public static class SimpleHolder {
        public TextView name;

        /**
         * Creates the holder only on a view's first use, and the text colour is applied then and
         * kept on reuse. Both layouts must contain a view with id android.R.id.text1.
         */
        public static SimpleHolder get(View view, int textColor) {
            if (view.getTag() instanceof SimpleHolder) {
                return (SimpleHolder) view.getTag();
            } else {
                SimpleHolder holder = new SimpleHolder();
                holder.name = view.findViewById(android.R.id.text1);
                holder.name.setTextColor(textColor);
                view.setTag(holder);
                return holder;
            }
        }
    }
}
