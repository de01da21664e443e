/*
 * A RecyclerView adapter that lists Profile rows with an avatar and a name, read by position from
 * a caller-supplied list. onCreateViewHolder inflates each row and the typed onBindViewHolder
 * fills it. A tap anywhere on a row passes its position to the OnFriendActionListener. The
 * selection list is kept alongside the profiles list, and both stay owned by the caller.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.FindFriendsActivity;
import com.valbeto.valbeto.models.profileWS.Profile;

import java.util.List;

import app.scoreboard.ImageLoader;

import com.valbeto.valbeto.listeners.OnFriendActionListener;

public class FriendsAdapter extends RecyclerView.Adapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<Profile> mFriends;
    private final List<Profile> mSelectedFriends;
    private final OnFriendActionListener listener;

    public FriendsAdapter(Context context, List<Profile> recommendations, List<Profile> selection, OnFriendActionListener listener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFriends = recommendations;
        this.mSelectedFriends = selection;
        this.listener = listener;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        return mFriends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns this adapter's ViewHolder.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Profile friend = mFriends.get(position);

        // The check compares the context's exact class, so a subclass of FindFriendsActivity takes
        // the else branch. Both branches load the avatar, pass "/" when it is null, and set the
        // default avatar resource.
        if (mContext.getClass().equals(FindFriendsActivity.class)) {
            if (friend.getAvatar() != null) {
                ImageLoader.loadImage(mContext, holder.avatar, friend.getAvatar());
            } else {
                ImageLoader.loadImage(mContext, holder.avatar, "/");
            }
            holder.avatar.setDefaultImageResId(R.drawable.default_avatar);
        } else {
            if (friend.getAvatar() != null) {
                ImageLoader.loadImage(mContext, holder.avatar, friend.getAvatar());
            } else {
                ImageLoader.loadImage(mContext, holder.avatar, "/");
            }

            holder.avatar.setDefaultImageResId(R.drawable.default_avatar);
        }

        holder.friendName.setText(friend.getName());
        // The whole row is the click target, and it reports the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFriendAt(position);
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_every_step_friend, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holds the avatar, name and swipe layout views of item_add_every_step_friend, looked up once
     * when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView avatar;
        TextView friendName;
        SwipeRevealLayout swipeRevealLayout;

        public ViewHolder(View convertView) {
            super(convertView);
            this.avatar = convertView.findViewById(R.id.add_every_step_friend_image_view);
            this.friendName = convertView.findViewById(R.id.add_every_step_friend_name_text_view);
            this.swipeRevealLayout = convertView.findViewById(R.id.swipeRevealLayout);
        }

    }
}
