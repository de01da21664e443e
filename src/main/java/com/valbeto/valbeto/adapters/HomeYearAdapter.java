/*
 * Binds shows into rows grouped under sticky category headers, with one row per show showing its
 * city, year and flag. A row is dimmed when its show is unpaid. Live, new and treated states are
 * worked out from every stored show with the same year, which is queried from Realm on each bind.
 * The flag's heartbeat reuses the static helpers from HomeAdapter, so these rows beat in step with
 * the home list.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.scoreboard.ImageLoader;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.views.LiveOnTvTextView;
import com.valbeto.valbeto.views.ShowNewTextView;

import io.realm.Realm;

import java.util.Iterator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HomeYearAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * The list is kept by reference; count, items and headers read it directly.
     */
    private List<Show> mShowsList;


    public HomeYearAdapter(Context context, List<Show> showsList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mShowsList = showsList;
    }

    public int getCount() {
        return mShowsList.size();
    }

    public Object getItem(int i) {
        return mShowsList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public long getHeaderId(int position) {
        Show show = mShowsList.get(position);
        // Rows with equal category text share a header id and so appear under one header.
        return show.getCategory(mContext).hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header, parent, false);
            holder.countrySection = convertView.findViewById(R.id.country);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Unlike HomeAdapter, the category is shown as is, with no upper-casing and no favorites
        // renaming.
        String headerChar = mShowsList.get(position).getCategory(mContext);
        holder.countrySection.setText(headerChar);
        return convertView;
    }

    public class ViewHolder {
        TextView countryLabel;
        TextView yearLabel;
        ImageView countryImageView;
        ImageView helpPurchase;
        ImageView buyPurchase;
        LiveOnTvTextView liveOnTvView;
        View mask;
        ShowNewTextView showNew;
    }

    class HeaderViewHolder {
        TextView countrySection;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final Show show = (Show) getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_item_hof, parent, false);

            // Créer un ViewHolder et stocker les références aux vues enfants
            holder.mask = convertView.findViewById(R.id.maskYear);
            holder.countryImageView = convertView.findViewById(R.id.annee_flag);
            holder.countryLabel = convertView.findViewById(R.id.country_label_annee);
            holder.yearLabel = convertView.findViewById(R.id.annee_label);
            holder.helpPurchase = (ImageView) convertView.findViewById(R.id.helpPurchase);
            // The purchase icons are hidden only at inflation, and getView leaves them hidden on
            // every later bind.
            holder.helpPurchase.setVisibility(View.GONE);
            holder.buyPurchase = (ImageView) convertView.findViewById(R.id.buyPurchase);
            holder.buyPurchase.setVisibility(View.GONE);
            holder.liveOnTvView = (LiveOnTvTextView) convertView.findViewById(R.id.live_on_tv);
            holder.liveOnTvView.setVisibility(View.GONE);
            holder.showNew = (ShowNewTextView) convertView.findViewById(R.id.show_new);
            holder.showNew.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Alpha is set in both branches, so recycled rows do not keep the previous dimming.
        if (show.isPaid()) {
            holder.countryImageView.setAlpha(1f);
            holder.countryLabel.setAlpha(1f);
        } else {
            holder.countryImageView.setAlpha(0.5f);
            holder.countryLabel.setAlpha(0.5f);
        }

        holder.countryLabel.setText(show.getCity());
        holder.yearLabel.setText(show.getYear());

        // An empty code is skipped as well as null, so no flag load is attempted with an empty
        // key.
        if (show.getCountryISO2() != null && !show.getCountryISO2().isEmpty()) {
            // Remplace le i sans point que toLowerCase() peut produire
            String newCountryISO2 = show.getCountryISO2().toLowerCase().replace("ı", "i") + "w";
            // For example, a code of "IT" becomes the key "itw".
            ImageLoader.loadImage(mContext, holder.countryImageView, newCountryISO2, Boolean.TRUE);
        }

        // These three values summarize all shows of the row's year. If the query finds none,
        // allShowsTreated stays true and the row is shown as treated.
        Boolean allShowsTreated = true;
        Boolean live = false;
        Boolean isShowNew = false;

        // A Realm instance is opened on each bind and closed below; the flags are copied into
        // locals so nothing reads the results after closing.
        Realm realm = Realm.getDefaultInstance();
        Iterator<Show> iterator = realm.where(Show.class).equalTo("year", show.getYear()).findAll().iterator();
        while (iterator.hasNext()) {
            Show currentShow = iterator.next();
            if (currentShow.isShowLive()) {
                live = true;
            }
            if (currentShow.isNew()) {
                isShowNew = true;
            }
            // Once one show is found untreated, the cache is no longer consulted, but the loop
            // keeps going to collect the live and new flags.
            if (allShowsTreated) {
                String showtitle = currentShow.getDisplayedTitle();
                allShowsTreated = CacheManager.getInstance().isShowTreated(showtitle);
            }
        }
        // Closed after the loop so the Show objects from the query are only used while the
        // instance is open.
        realm.close();

        // Treated styling applies only when every show of the year is treated; a single untreated
        // show keeps the row gray.
        if (allShowsTreated) {
            holder.countryLabel.setTextColor(mContext.getResources().getColor(R.color.colorAccentSelected));
            holder.mask.setVisibility(View.VISIBLE);
            holder.mask.setAlpha(1);
        } else {
            holder.countryLabel.setTextColor(mContext.getResources().getColor(R.color.colorDarkGray));
            holder.mask.setVisibility(View.GONE);
            holder.mask.setAlpha(0.4f);
        }

        // Logique d'affichage mutuellement exclusive pour is_live et is_new
        if (live) {
            // Si la show est live, afficher live_on_tv
            holder.showNew.clearAnimation();
            // A year with any live show displays the live badge instead of the new badge.
            holder.showNew.setVisibility(View.GONE);

            holder.liveOnTvView.setVisibility(View.VISIBLE);
            Animation pulseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.live_on_tv_pulse);
            holder.liveOnTvView.startAnimation(pulseAnimation);

            // The flag beats whenever any show of the year is live or new, in phase with
            // HomeAdapter rows because both use the same period boundary.
            HomeAdapter.startHeartbeatAnimation(holder.countryImageView);
        } else if (isShowNew) {
            // Si la show n'est pas live mais qu'elle est nouvelle, afficher show_new
            holder.liveOnTvView.clearAnimation();
            holder.liveOnTvView.setVisibility(View.GONE);

            holder.showNew.setVisibility(View.VISIBLE);
            Animation newAnimation = AnimationUtils.loadAnimation(mContext, R.anim.live_on_tv_pulse);
            holder.showNew.startAnimation(newAnimation);

            HomeAdapter.startHeartbeatAnimation(holder.countryImageView);
        } else {
            // Si aucune option n'est applicable, masquer les deux vues
            holder.showNew.clearAnimation();
            holder.showNew.setVisibility(View.GONE);

            holder.liveOnTvView.clearAnimation();
            holder.liveOnTvView.setVisibility(View.GONE);

            // Stopping here clears any heartbeat a recycled row carried over from a previous year.
            HomeAdapter.stopHeartbeatAnimation(holder.countryImageView);
        }

        return convertView;
    }
}
