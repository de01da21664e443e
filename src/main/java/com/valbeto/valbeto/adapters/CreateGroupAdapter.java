/*
 * Lists friend profiles in a RecyclerView so rows can be picked for a group, marking a row
 * activated when its Profile is in the selected list. The selected list is the caller's own list
 * and row taps add to or remove from it in place, so the caller reads the final choice from it;
 * membership is tested with contains, that is Profile.equals.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.profileWS.Profile;

import java.util.List;

import app.scoreboard.ImageLoader;

public class CreateGroupAdapter extends RecyclerView.Adapter<CreateGroupAdapter.ViewHolder> {
    private final Context mContext;
    private final List<Profile> mFriends;
    /**
     * Refers to this adapter so the anonymous click listener can refresh every row after changing
     * the selection.
     */
    private CreateGroupAdapter adapter;
    private final List<Profile> mSelectedFriends;

    public CreateGroupAdapter(Context context, List<Profile> friends, List<Profile> selected) {
        mContext = context;
        mFriends = friends;
        mSelectedFriends = selected;
        adapter = this;
    }

    @Override
    public int getItemCount() {
        return mFriends.size();
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions.
        return i;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_friend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Profile friend = mFriends.get(position);
        // A missing avatar passes "/" to the loader in its place, and the default avatar resource
        // is set for the NetworkImageView to fall back on.
        if (friend.getAvatar() != null) {
            ImageLoader.loadImage(mContext, holder.avatar, friend.getAvatar());
        } else {
            ImageLoader.loadImage(mContext, holder.avatar, "/");
        }
        holder.avatar.setDefaultImageResId(R.drawable.profile_avatar_default);
        holder.friendName.setText(friend.getName());

        // Set selected based on if friend is in return list
        holder.itemView.setActivated(mSelectedFriends.contains(friend));
        // Clicking on the row toggles the friend's selection
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap toggles membership, removing a selected friend or adding an unselected
                // one, then rebinds all rows so activated states match the list; position is the
                // one captured when the row was bound.
                if (position >= 0) {
                    if (mSelectedFriends.contains(mFriends.get(position))) {
                        mSelectedFriends.remove(mFriends.get(position));
                    } else {
                        mSelectedFriends.add(mFriends.get(position));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Finds the avatar and name views once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView avatar;
        TextView friendName;

        public ViewHolder(View view) {
            super(view);
            avatar = (NetworkImageView) view.findViewById(R.id.item_profile_friend_avatar);
            friendName = (TextView) view.findViewById(R.id.item_profile_friend_name);
        }
    }
}
