/*
 * Backs a sticky-header list of menu entries, where the list asks this adapter for one row view
 * per entry and one header view per group. Each entry's group string serves as both the header
 * text and the source of its header id, so consecutive entries with the same group share one
 * header. Row views pick their image from a fixed chain of cases (profile group, followed profile,
 * plain entry, group entry) and a dark or light style. Both views use holder objects stored in the
 * view tag so recycled views skip the inflation and lookups.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.profileWS.Profile;

import java.util.List;

import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import com.valbeto.valbeto.menu.MenuEntry;

public class MenuAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private static final String TAG = "MenuAdapter";
    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes to the caller's list show up on the next call to getCount or
     * getView.
     */
    private List<MenuEntry> mMenuEntriesList;

    public MenuAdapter(Context context, List<MenuEntry> menuEntriesList) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mMenuEntriesList = menuEntriesList;
    }

    @Override
    public int getCount() {
        return mMenuEntriesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMenuEntriesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public long getHeaderId(int position) {

        // Equal group strings give equal hash codes, so the sticky-header library treats adjacent
        // entries of one group as a single section.
        return mMenuEntriesList.get(position).getGroup().hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        MenuAdapter.HeaderViewHolder holder;
        if (convertView == null) {
            holder = new MenuAdapter.HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.item_menu_category_header, parent, false);
            holder.headerTextView = (TextView) convertView.findViewById(R.id.headerTextView);
            convertView.setTag(holder);
        } else {
            holder = (MenuAdapter.HeaderViewHolder) convertView.getTag();
        }

        String group = mMenuEntriesList.get(position).getGroup();
        // Layout params are set on every call because a recycled header may come from an empty or
        // non-empty group; an empty group shrinks the header to a one-pixel strip instead of a
        // full-height bar.
        if (TextUtils.isEmpty(group)) {
            convertView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
        } else {
            convertView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        holder.headerTextView.setText(group);
        convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorMenuHeaderBG));
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The entry is read before the holder is resolved so both branches share it.
        MenuEntry menuEntry = mMenuEntriesList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_menu, parent, false);
            holder.menuImageView = (NetworkImageView) convertView.findViewById(R.id.menuImageView);
            holder.menuLabel = (TextView) convertView.findViewById(R.id.menuLabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.menuLabel.setText(menuEntry.getName());

        // The cases are checked in order: profile-group entries, then entries tied to a followed
        // profile, then entries with neither group id, and everything else falls through to the
        // default picture.
        if (menuEntry.getGroup().equals(mContext.getString(R.string.menu_profile_group))) {

                // Passing a null URL to NetworkImageView drops any request still attached from a
                // recycled row, so a late network image cannot replace the local icon set just
                // below.
                holder.menuImageView.setImageUrl(null, ImageLoader.getInstance(mContext).getImageLoader());
                holder.menuImageView.setDefaultImageResId(menuEntry.getMenuEntryIcon());

                Drawable draw = mContext.getResources().getDrawable(menuEntry.getMenuEntryIcon());
                holder.menuImageView.setImageDrawable(draw);
        } else  if (!TextUtils.isEmpty(menuEntry.getProfileId())) {
            // The avatar comes from the repository's followings map keyed by the entry's profile
            // id; the placeholder shows until the load finishes.
            Profile profile = GroupRepository.getInstance().getFollowingsMap().get(menuEntry.getProfileId());
            holder.menuImageView.setDefaultImageResId(R.drawable.ic_placeholder);

            if(profile.getAvatar() != null){
                ImageLoader.loadImage(mContext, holder.menuImageView ,profile.getAvatar());
            } else {
                // With no avatar, a "/" path is handed to the loader in place of a URL.
                ImageLoader.loadImage(mContext, holder.menuImageView, "/");
            }
        } else if (TextUtils.isEmpty(menuEntry.getGroupId()) && TextUtils.isEmpty(menuEntry.getGroupMeId())) {

                // Same reset as the profile-group case, for entries with no group id and no
                // group-me id, which use their own icon.
                holder.menuImageView.setImageUrl(null, ImageLoader.getInstance(mContext).getImageLoader());
                holder.menuImageView.setDefaultImageResId(menuEntry.getMenuEntryIcon());

                Drawable draw = mContext.getResources().getDrawable(menuEntry.getMenuEntryIcon());
                holder.menuImageView.setImageDrawable(draw);

        } else {
                // Mostrar default image
                holder.menuImageView.setImageUrl(null, ImageLoader.getInstance(mContext).getImageLoader());
                // Entries carrying a group id or group-me id get the shared default picture.
                holder.menuImageView.setDefaultImageResId(R.drawable.default_pic);
                Drawable draw = mContext.getResources().getDrawable(R.drawable.default_pic);
                holder.menuImageView.setImageDrawable(draw);
        }

        // Font, text color and background are set in both branches because a recycled row may
        // still carry the other style.
        if (menuEntry.getDark()) {
            Typeface myTypeface = ResourcesCompat.getFont(mContext, R.font.industry_bold);
            holder.menuLabel.setTypeface(myTypeface);
            holder.menuLabel.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        } else {
            Typeface myTypeface = ResourcesCompat.getFont(mContext, R.font.industry_medium);
            holder.menuLabel.setTypeface(myTypeface);
            holder.menuLabel.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhiteBG));
        }

        return convertView;
    }

    /**
     * Caches the image and label views of a row inflated from item_menu.
     */
    public class ViewHolder {
        NetworkImageView menuImageView;
        TextView menuLabel;
    }

    /**
     * Caches the header's text view so getHeaderView can skip the lookup on reuse.
     */
    class HeaderViewHolder {
        TextView headerTextView;
    }
}
