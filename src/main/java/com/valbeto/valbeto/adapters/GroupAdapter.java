/*
 * Adapts two lists of groups into one RecyclerView: a header row, the rows from mGroups, a second
 * header row, then the rows from mGroupsMe. getItemCount and getItemViewType turn an adapter
 * position into one of three row types, and onCreateViewHolder and onBindViewHolder use that type
 * to pick the layout, the holder and the binding code. Group rows show a grid of member images
 * whose width follows the member count. Tapping them slides a shape by changing its left margin,
 * revealing edit and delete buttons that report the row's mGroups index to the listener. GroupMe
 * rows have a hide button that marks the record hidden in Realm, reloads mGroupsMe from
 * GroupRepository and redraws the list.
 */
package com.valbeto.valbeto.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.GroupMe;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.scoreboard.GroupRepository;

import com.valbeto.valbeto.listeners.OnGroupActionListener;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {
    /**
     * Each section has its own helper, so the open or closed swipe state of one list is tracked
     * apart from the other; setOpenOnlyOne below makes opening one row close any other open row of
     * the same helper.
     */
    private final ViewBinderHelper viewBinderHelperGroup = new ViewBinderHelper();
    private final ViewBinderHelper viewBinderHelperGroupMe = new ViewBinderHelper();
    private final LayoutInflater mInflater;
    public List<Group> mGroups;
    /**
     * Replaced by the hide button's click handler with a fresh list from GroupRepository, so
     * position arithmetic always uses the current reference.
     */
    public List<GroupMe> mGroupsMe;
    /**
     * Refers to this adapter, so the anonymous click listeners can call notifyDataSetChanged on
     * it.
     */
    public GroupAdapter mAdapter;
    public int nbUsers = 0;
    private final Context mContext;
    private final OnGroupActionListener listener;

    public GroupAdapter(
            Context context, List<Group> groups, List<GroupMe> groupsMe, OnGroupActionListener listener) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mGroups = groups;
        this.mGroupsMe = groupsMe;
        this.listener = listener;
        mAdapter = this;
        /* swipe management one by one */
        viewBinderHelperGroup.setOpenOnlyOne(true);
        /* swipe management one by one */
        viewBinderHelperGroupMe.setOpenOnlyOne(true);
    }

    // region HOLDER
    private ViewHolder getHolder(View view, int viewType) {
        // Type 0 is a header and 1 a group; every other value is treated as a GroupMe row,
        // matching getInflatedLayoutForType.
        if (viewType == 0) {
            return new HeaderViewHolder(view);
        }
        if (viewType == 1) {
            return new GroupViewHolder(view);
        }
        return new GroupMeViewHolder(view);
    }

    private View getInflatedLayoutForType(int type) {
        if (type == 0) {
            return mInflater.inflate(R.layout.item_header, null);
        } else if (type == 1) {
            return mInflater.inflate(R.layout.item_row, null);
        } else {
            return mInflater.inflate(R.layout.item_media, null);
        }
    }

    // endregion

    @Override
    public int getItemCount() {
        // The two header rows are always counted, so with both lists empty the adapter still shows
        // 2 rows; with 3 groups and 2 GroupMe entries it shows 7.
        return mGroups.size() + mGroupsMe.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 groups, positions 0 and 4 are headers, 1 to 3 are groups and 5 onward are GroupMe
        // rows; with no groups, position 1 is already the second header.
        if (position == 0 || (position - 1) == mGroups.size()) {
            return 0;
        } else if (position - 1 < mGroups.size()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the adapter position, so it changes whenever rows shift.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            CharSequence headerTitle = mContext.getString(R.string.my_groups);

            // Only the header at position 0 gets the first title; the second header is at any
            // later position.
            if (position > 0) {
                headerTitle = mContext.getString(R.string.my_groups_me);
            }

            ((HeaderViewHolder) holder)
                    .friendSectionTextView.setText(headerTitle.toString().toUpperCase());
        } else if (type == 1) {
            /// GROUPS ///
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            // Position 0 is the first header, so group rows start at index 0 of mGroups from
            // position 1.
            final Group group = mGroups.get(position - 1);
            // This local count of user profiles drives the grid width and the slide distances. The
            // number shown in groupUsers is the distinct count from getUsers instead.
            final int nbUsers = group.getUsersProfiles().size();

            if (groupViewHolder.groupName != null) groupViewHolder.groupName.setText(group.getGroupName());
            if (groupViewHolder.groupUsers != null && group.getUsers() != null) {
                // Counts distinct user ids by skipping ones already collected; users [5, 7, 5]
                // display as 2.
                List<Integer> users = new ArrayList<>();

                for (int i = 0; i < group.getUsers().size(); i++) {
                    if (!users.contains(group.getUsers().get(i))) {
                        users.add(group.getUsers().get(i));
                    }
                }
                groupViewHolder.groupUsers.setText(String.valueOf(users.size()));
            }
            if (groupViewHolder.groupGridView != null) {
                ImageAdapter imageAdapter = new ImageAdapter(mContext, group, null, null);
                // setAdapter is posted to the grid's message queue, so it runs after the current
                // bind and layout pass.
                groupViewHolder.groupGridView.post(() -> groupViewHolder.groupGridView.setAdapter(imageAdapter));
                ViewGroup.LayoutParams p = groupViewHolder.groupGridView.getLayoutParams();
                // Width is 40dp times ceil(nbUsers / 1.8); 4 users give ceil(2.22) = 3, so 120dp,
                // and 0 users give width 0.
                double mult = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, mContext.getResources().getDisplayMetrics()) * Math.ceil((double) nbUsers / 1.8);
                p.width = (int) mult; // va a mesura du nbUsers
                groupViewHolder.groupGridView.setLayoutParams(p);
            }

            groupViewHolder.groupGridView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) groupViewHolder.shapeView.getLayoutParams();
                            // The slide distance is 200dp per column of the same ceil(nbUsers /
                            // 1.8) step used for the grid width; 4 users give 600dp.
                            double shape_width_end = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, mContext.getResources().getDisplayMetrics())) * Math.ceil((double) nbUsers / 1.8);
                            ValueAnimator va = ValueAnimator.ofInt((int) shape_width_end);

                            va.setDuration(200);

                            // The margin is read once before the animation, so every frame
                            // computes from this starting value and not from the margin already
                            // changed by earlier frames.
                            int mDefaultMarginLeft = lp.leftMargin;

                            va.addUpdateListener(
                                    animation -> {
                                        // A margin above 1 counts as already moved, so each frame
                                        // subtracts the animated value from the starting margin.
                                        // Otherwise the margin is set to the animated value,
                                        // moving the shape right by up to the full distance.
                                        lp.leftMargin =
                                                mDefaultMarginLeft > 1
                                                        ? mDefaultMarginLeft - (Integer) animation.getAnimatedValue()
                                                        : (Integer) animation.getAnimatedValue();
                                        groupViewHolder.shapeView.setLayoutParams(lp);
                                    });
                            va.start();
                            // The buttons become visible right away, whichever way the shape
                            // moves.
                            groupViewHolder.editGroup.setVisibility(View.VISIBLE);
                            groupViewHolder.deleteGroup.setVisibility(View.VISIBLE);
                        }
                    });

            groupViewHolder.largeShapeView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FrameLayout.LayoutParams lp =
                                    (FrameLayout.LayoutParams) groupViewHolder.shapeView.getLayoutParams();

                            float shape_width_end = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, mContext.getResources().getDisplayMetrics());
                            ValueAnimator va;

                            // A margin below 1 is taken as the resting position: the buttons are
                            // hidden and the margin animates to the full slide distance. Any other
                            // margin shows the buttons and animates the margin to an end value of
                            // 0.
                            if (lp.leftMargin < 1) {
                                groupViewHolder.editGroup.setVisibility(View.GONE);
                                groupViewHolder.deleteGroup.setVisibility(View.GONE);
                                va = ValueAnimator.ofInt((int) (shape_width_end * Math.ceil((double) nbUsers / 1.8)));
                            } else {
                                groupViewHolder.editGroup.setVisibility(View.VISIBLE);
                                groupViewHolder.deleteGroup.setVisibility(View.VISIBLE);
                                va = ValueAnimator.ofInt(0);
                            }

                            va.setDuration(200);

                            va.addUpdateListener(
                                    animation -> {
                                        // Only the left margin changes; the other three margins
                                        // are passed back unchanged.
                                        lp.setMargins(
                                                (Integer) animation.getAnimatedValue(),
                                                lp.topMargin,
                                                lp.rightMargin,
                                                lp.bottomMargin);
                                        groupViewHolder.shapeView.setLayoutParams(lp);
                                    });
                            va.start();
                        }
                    });
            //// Groups CLICK BUTTON /////
            groupViewHolder.editGroup.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes this row's swipe layout before handing off, so the row is not
                            // left open after the listener acts.
                            viewBinderHelperGroup.closeLayout(group.getIdGroup());
                            // position is the value captured when this row was bound; subtracting
                            // the header gives the mGroups index.
                            listener.onGroupAt(position - 1);
                        }
                    });

            groupViewHolder.deleteGroup.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewBinderHelperGroup.closeLayout(group.getIdGroup());
                            listener.deleteGroupAt(position - 1);
                        }
                    });

            // Called after the listeners are set, it restores this row's open or closed swipe
            // state, keyed by the group id, onto the recycled layout.
            viewBinderHelperGroup.bind(groupViewHolder.swipeRevealLayout, group.getIdGroup());

        } else if (type == 2) {
            // GROUPS ME
            if (mGroupsMe.size() > 0) {
                GroupMeViewHolder groupMeHolder = (GroupMeViewHolder) holder;
                // Subtracting the group count and both headers maps the position to mGroupsMe;
                // with 3 groups, position 5 is index 0.
                final GroupMe groupMe = mGroupsMe.get(position - mGroups.size() - 2);

                if (groupMeHolder.groupName != null && groupMe.getGroupName() != null) {
                    groupMeHolder.groupName.setText(groupMe.getGroupName());
                }

                if (groupMeHolder.userName != null && groupMe.getUserName() != null) {
                    groupMeHolder.userName.setText(
                            mContext.getResources().getString(R.string.created_by)
                                    + " "
                                    + groupMe.getUserName());
                }

                if (groupMeHolder.avatar != null) {
                    groupMeHolder.avatar.setImageResource(R.drawable.ic_group_black_48dp);
                }

                groupMeHolder.hideGroupButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Looks the entry up again at click time in the current mGroupsMe,
                                // using the position captured at bind.
                                final GroupMe groupMe_ = mGroupsMe.get(position - mGroups.size() - 2);
                                // Closes the layout by the id of the entry captured at bind time.
                                viewBinderHelperGroupMe.closeLayout(groupMe.getIdGroup());

                                // try-with-resources closes the Realm instance on exit. Any
                                // exception from the query or transaction is only logged, and the
                                // reload below still runs.
                                try (Realm realm = Realm.getDefaultInstance()) {
                                    GroupMe groupMe = realm.where(GroupMe.class).equalTo("idGroup", groupMe_.getIdGroup()).findFirst();
                                    realm.beginTransaction();
                                    groupMe.setHide(true);
                                    realm.commitTransaction();
                                } catch (Exception e) {
                                    Log.d("ERROR", "err : " + e);
                                }

                                // Takes the repository's current list and redraws every row, so
                                // positions and headers are recomputed.
                                mGroupsMe = GroupRepository.getInstance().getGroupMeList();
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                viewBinderHelperGroupMe.bind(groupMeHolder.swipeRevealLayout, groupMe.getIdGroup());
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout and the holder are chosen from the same viewType value, so each holder finds
        // the view ids its layout is meant to have.
        View view = getInflatedLayoutForType(viewType);
        return getHolder(view, viewType);
    }

    /**
     * Base holder that records which of the three row types it was built for.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        int type;

        public ViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
        }
    }

    class HeaderViewHolder extends ViewHolder {
        TextView friendSectionTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView, 0);
            this.friendSectionTextView = itemView.findViewById(R.id.TextViewHeader);
        }
    }

    /**
     * findViewById returns null for ids absent from the inflated layout, which is why bind checks
     * groupName, userName and avatar before use.
     */
    public class GroupMeViewHolder extends ViewHolder {

        SwipeRevealLayout swipeRevealLayout;

        TextView groupName;
        TextView userName;
        ImageView avatar;
        RelativeLayout item_shape;
        LinearLayout hideGroupButton;

        public GroupMeViewHolder(View view) {
            super(view, 2);
            groupName = view.findViewById(R.id.group_name);
            userName = view.findViewById(R.id.UserName);
            avatar = view.findViewById(R.id.avatar);
            item_shape = view.findViewById(R.id.item_shape);
            swipeRevealLayout = view.findViewById(R.id.swipe_reveal_layout);
            hideGroupButton = view.findViewById(R.id.hide_group);
        }
    }

    // region GROUPS

    public class GroupViewHolder extends ViewHolder {
        TextView groupName;
        private TextView groupUsers;
        private ImageView groupUsersImage;
        LinearLayout editGroup, deleteGroup;
        public GridView groupGridView;
        /**
         * shapeView is the view slid by changing its left margin; largeShapeView is the tap target
         * that triggers the slide.
         */
        public FrameLayout shapeView, largeShapeView;
        ImageAdapter imageAdapter;
        SwipeRevealLayout swipeRevealLayout;

        public GroupViewHolder(View itemView) {
            super(itemView, 1);
            groupName = itemView.findViewById(R.id.group_name);
            groupUsers = itemView.findViewById(R.id.group_users);
            groupUsersImage = itemView.findViewById(R.id.group_users_image);
            editGroup = itemView.findViewById(R.id.edit_group);
            deleteGroup = itemView.findViewById(R.id.delete_group);
            groupGridView = itemView.findViewById(R.id.gridview);
            shapeView = itemView.findViewById(R.id.shape_view);
            largeShapeView = itemView.findViewById(R.id.large_shape_view);
            swipeRevealLayout = itemView.findViewById(R.id.swipe_reveal_layout);
        }
    }

    // endregion
}
