/*
 * Feeds a list with one row per profile in a group, followed by one extra row for the current
 * user's own profile from GroupRepository. getView inflates the row layout only when no recycled
 * view is given, caches its avatar and checkmark views in a ViewHolder stored as the view's tag,
 * then loads the avatar. When a show is set, it shows the checkmark only for profiles whose user
 * id matches a vote's user. The profile count is read once in the constructor, so getCount does
 * not follow later changes to the group's profile list.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;

import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.Vote;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private Show mShow;

    private Group aGroup;
    private final LayoutInflater mInflater;
    private Context localContext;
    private int nbUsers = 0;
    private List<Vote> mVotes;

    /**
     * The group must be non-null because its profile list size is read here; votes are only read
     * when show is non-null.
     */
    public ImageAdapter(Context c, Group group, Show show, List<Vote> votes ) {
        localContext = c;
        mInflater = LayoutInflater.from(c);
        aGroup = group;
        mShow = show;
        nbUsers = group.getUsersProfiles().size();
        mVotes = votes;
    }

    /**
     * The extra slot is the current user's row: 3 group profiles give 4 rows, positions 0 to 2
     * from the group and position 3 from getMine().
     */
    public int getCount() {
        return nbUsers +1;
    }

    public Object getItem(int position) {
        Profile profile = null;
        // Only position nbUsers maps to the repository's own profile; every other index goes to
        // the group list.
        if(position != nbUsers) {
            profile = aGroup.getUsersProfiles().get(position);
        }else{
            profile = GroupRepository.getInstance().getMine();
        }
        return profile;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        final ViewHolder holder;

        final Profile profile = (Profile) getItem(position);

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_item_classement, parent, false);

            // Creates a ViewHolder and store references to the two children views
            holder.picture = convertView.findViewById(R.id.imgRowView);
            // The default image is set only when the inflated layout provides the avatar view.
            if (holder.picture != null) {
                holder.picture.setDefaultImageResId(R.mipmap.ic_launcher);
            }

            holder.greenValidate = convertView.findViewById(R.id.greenValidate);
            // New rows start with the checkmark hidden, so it appears only after a matching vote.
            holder.greenValidate.setVisibility(View.GONE);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.loadImage(localContext,holder.picture,profile.getAvatar() );


        Profile my_profile = GroupRepository.getInstance().getMine();
        String myId = my_profile.getIdUser();
        String currentId = profile.getIdUser();

        Boolean isSelfVoteProfile =  currentId.equals(myId);
        // Without a show, the checkmark visibility is left as it is.
        if (mShow != null) {
            boolean voteFound = false;
            for (Vote vote : mVotes) {
                // Profile ids are strings parsed to int for comparison with the vote's user, so a
                // non-numeric id throws NumberFormatException.
                if (Integer.parseInt(profile.getIdUser()) == vote.getUser()){
                    holder.greenValidate.setVisibility(View.VISIBLE);
                    voteFound = true;
                    break; // exit when vote found
                }
            }
            // Hiding the mark when no vote matches keeps a recycled row from showing a previous
            // row's checkmark.
            if (!voteFound) {
                holder.greenValidate.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public class ViewHolder {
        NetworkImageView picture;
        ImageView greenValidate;
    }
}
