/*
 * Fills a group header row. The constructor inflates the layout into a supplied parent, looks up
 * its widgets and wires the click listener. It then calls setupChildren, which shows the group
 * name and asks the API for the group's votes. When the votes arrive, the callback shows a
 * votes-over-members counter and fills the grid with an image adapter whose width follows the
 * member count. setupChildren can be called again to bind another group.
 */
package com.valbeto.valbeto.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.ImageAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.groupsWS.Group;
import com.valbeto.valbeto.models.groupsWS.Votes;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.requests.ApiCallback;

import java.util.ArrayList;
import java.util.List;

public class EditGroupRowView extends RelativeLayout {
    private View mView;
    private Group mGroup;
    private Show mShow;

    public FrameLayout largeShapeView;
    public FrameLayout shapeView;
    public TextView groupName;
    public GridView groupGridView;
    public TextView nbUserVotes;

    private View.OnClickListener mListerner;


    public EditGroupRowView(Context context, View parent, final Group group, Show show, View.OnClickListener listener) {
        super(context);
        mListerner = listener;
        mGroup = group;
        mShow = show;
        LayoutInflater li = LayoutInflater.from(context);
        // With attachToRoot true, inflate adds the layout to parent and returns parent itself, so
        // the lookups below search the parent, not this RelativeLayout.
        mView = li.inflate(R.layout.item_group_header, (ViewGroup) parent, true);
        groupName = (TextView) mView.findViewById(R.id.groupName);
        groupGridView = (GridView) mView.findViewById(R.id.groupGridView);
        shapeView = (FrameLayout) mView.findViewById(R.id.shape_view);
        largeShapeView = (FrameLayout) mView.findViewById(R.id.shape_large_view);
        nbUserVotes = (TextView) mView.findViewById(R.id.nbUserVotes);
        // Hidden until the vote request answers, so no count shows before the data exists.
        nbUserVotes.setVisibility(View.GONE);
        if(largeShapeView != null) {
            largeShapeView.setOnClickListener(mListerner);
        }
        setupChildren(mGroup);


    }


    public void setupChildren(final Group group) {
        mGroup = group;
        if(groupName != null && group != null) {
            groupName.setText(group.getGroupName());
        }

        // The context must be a BaseActivity, or the cast throws. The request is asynchronous, so
        // this method returns before any vote data is displayed.
        ApiManager.getInstance().getGroupVotes(mShow, mGroup.getIdGroup(), new ApiCallback<Votes>((BaseActivity) getContext()) {
            @Override
            public void onResponseHTTP(Votes votes) {
                List<Integer> usersProfiles = new ArrayList<Integer>();
                // Counts distinct user ids: users [3, 5, 3] give two entries, so with two votes
                // the label reads 2/2.
                for(int i = 0;i < mGroup.getUsers().size(); i++) {
                    if(usersProfiles.contains(mGroup.getUsers().get(i))  == false) {
                        usersProfiles.add(mGroup.getUsers().get(i));
                    }
                }
                String votesLabel = votes.getVotes().size() + "/" + usersProfiles.size();
                nbUserVotes.setVisibility(View.VISIBLE);
                nbUserVotes.setText(votesLabel);
                if (groupGridView != null && group != null) {

                    ImageAdapter mAdapter = new ImageAdapter(getContext(), group, mShow, votes.getVotes());
                    groupGridView.setAdapter(mAdapter);
                    ViewGroup.LayoutParams params = groupGridView.getLayoutParams();
                    // The width is 40 dp times ceil(profiles / 1.8). The divisor is a double, so 4
                    // profiles give ceil(2.22) = 3, which makes 120 dp.
                    params.width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics()) * Math.ceil(group.getUsersProfiles().size()/1.8));
                    groupGridView.setLayoutParams(params);

                }
            }
        });

    }
}
