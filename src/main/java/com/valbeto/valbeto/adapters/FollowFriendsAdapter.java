/*
 * A RecyclerView adapter that shows a list of Profile rows, each with an avatar, a name and a
 * button revealed by swiping. It also implements StickyListHeadersAdapter, so rows are grouped
 * under section headers chosen by each profile's type. Every method reads the same caller-supplied
 * mFriendsList by position, so row binding, header ids and header views all index one list.
 * Tapping a row's button passes that row's position to the OnFriendActionListener. A
 * ViewBinderHelper keyed by user id tracks which row's swipe layout is open.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.profileWS.Profile;

import java.util.List;

import app.scoreboard.ImageLoader;

import com.valbeto.valbeto.listeners.OnFriendActionListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FollowFriendsAdapter extends RecyclerView.Adapter implements StickyListHeadersAdapter {
    private static final String TAG = HomeAdapter.class.getSimpleName();
    private final Context mContext;
    private final OnFriendActionListener listener;
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private LayoutInflater mInflater;
    private List<Profile> mFriendsList;

    public FollowFriendsAdapter(Context context, List<Profile> friendsList, OnFriendActionListener itemClickListener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFriendsList = friendsList;
        this.listener = itemClickListener;
        // With open-only-one set, opening one row's swipe layout closes whichever other row was
        // open.
        this.viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the hash of the profile type, so adjacent rows of the same type get
        // equal ids and StickyListHeaders draws one header over them.
        return mFriendsList.get(position).getType().hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        View newConvertView = convertView;

        String sectionTitle;
        // Only the followed and Facebook-friend types get a titled header; any other type falls to
        // the default branch, which returns an empty zero-size view so no header shows for that
        // section.
        switch (mFriendsList.get(position).getType()) {
            case ESBProfileTypeFollowed:
                sectionTitle = mContext.getString(R.string.title_friends);
                break;

            case ESBProfileTypeFacebookFriend:
                sectionTitle = mContext.getString(R.string.title_fb_friends);
                break;
            default:
                View v = new View(mContext);
                v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                return v;
        }

        // A fresh header is inflated and its holder stored in the view's tag; a recycled header
        // reuses the holder from its tag and only has its title text replaced.
        if (convertView == null) {
            headerViewHolder = new HeaderViewHolder();
            newConvertView = mInflater.inflate(R.layout.item_find_friends_header, parent, false);
            headerViewHolder.friendSectionTextView = newConvertView.findViewById(R.id.friend_section_text_view);
            newConvertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }

        headerViewHolder.friendSectionTextView.setText(sectionTitle);

        return newConvertView;
    }

    @Override
    public int getItemCount() {
        return mFriendsList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // RecyclerView calls this raw-typed override; the cast holds because onCreateViewHolder
        // only ever creates this adapter's ViewHolder.
        onBindViewHolder((ViewHolder) holder, position);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_follow_friends, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {

        Profile friend = mFriendsList.get(position);

        switch (mFriendsList.get(position).getType()) {

            case ESBProfileTypeFacebookFriend:
                break;

            case ESBProfileTypeFollowed:
                break;
        }

        // A null avatar is passed to the loader as "/", and the default avatar resource is set as
        // the image to show.
        if (friend.getAvatar() != null) {
            ImageLoader.loadImage(mContext, holder.friendImageView, friend.getAvatar());
        } else {
            ImageLoader.loadImage(mContext, holder.friendImageView, "/");
        }
        holder.friendImageView.setDefaultImageResId(R.drawable.default_avatar);


        holder.friendImageView.setDefaultImageResId(R.drawable.default_avatar);
        ImageLoader.loadImage(mContext, holder.friendImageView, friend.getAvatar());
        holder.friendNameTextView.setText(friend.getName());

        // The click handler captures the position given at bind time, and the listener gets that
        // index into mFriendsList.
        holder.unfollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFriendAt(position);
            }
        });

        // Binding by the user's id lets the helper restore this row's open or closed swipe state
        // when the view is recycled for another position.
        viewBinderHelper.bind(holder.swipeRevealLayout, friend.getIdUser());
    }

    /**
     * Holds the views of item_follow_friends, looked up once when the holder is created so binding
     * does no repeated lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView friendImageView;
        TextView friendNameTextView;
        LinearLayout unfollowButton;
        SwipeRevealLayout swipeRevealLayout;

        public ViewHolder(View convertView) {
            super(convertView);
            this.friendImageView = convertView.findViewById(R.id.add_every_friend_image_view);
            this.friendNameTextView = convertView.findViewById(R.id.add_every_friend_name_text_view);
            this.unfollowButton = convertView.findViewById(R.id.add_every_delete_friend_button);
            this.swipeRevealLayout = convertView.findViewById(R.id.swipeRevealLayout);
        }
    }

    class HeaderViewHolder {
        TextView friendSectionTextView;
    }
}
