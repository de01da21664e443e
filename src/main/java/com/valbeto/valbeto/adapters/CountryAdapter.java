/*
 * Turns a list of Country models into list rows, inflating item_country once and reusing it
 * through a ViewHolder stored as the view's tag. Each bind sets the name in upper case, loads a
 * flag for the ISO2 code, and shows a selected or plain border depending on whether CacheManager
 * reports the country's "top-" show as treated.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.top.Country;

import java.util.List;

import app.scoreboard.ImageLoader;

public class CountryAdapter extends BaseAdapter {
    private final Context mContext;
    private LayoutInflater mInflater;
    private List<Country> countries;

    public CountryAdapter(Context context, List<Country> countries) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int i) {
        return countries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift if the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Country country = countries.get(i);

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_country, viewGroup, false);
            holder.view = view;
            holder.countryImageView = (ImageView) view.findViewById(R.id.item_country_image);
            holder.countryLabel = (TextView) view.findViewById(R.id.item_country_label);
            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.countryLabel.setText(country.getName().toUpperCase());
        // A null or empty code skips the load, so a recycled row keeps its previous flag.
        if (country.getIso2() != null && !country.getIso2().isEmpty()) {
            // Default-locale lowercasing can turn "I" into dotless "ı" under a Turkish locale, and
            // the replace undoes that, so "IT" becomes "it" and then "itw".
            String iso2 = country.getIso2().toLowerCase().replace("ı", "i");
            String flagImage = iso2 + "w";
            ImageLoader.loadImage(mContext, holder.countryImageView, flagImage, true);
        }
        // For example, "France" gives the key "top-France".
        String showName = String.format("top-%s", country.getName());
        boolean isTreated = CacheManager.getInstance().isShowTreated(showName);
        // The background is set on every bind, so a recycled row never keeps another country's
        // highlight.
        int background = isTreated ?
                R.drawable.country_border_selected : R.drawable.country_border;
        holder.view.setBackgroundResource(background);

        return view;
    }

    public class ViewHolder {
        ImageView countryImageView;
        TextView countryLabel;
        View view;
    }
}
