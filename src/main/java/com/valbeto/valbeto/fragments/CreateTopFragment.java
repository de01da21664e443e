/*
 * Builds a screen for creating or editing a named top list of bookmarked participants and
 * submitting it. Fragment arguments carry an optional top id, its name and the already selected
 * participant ids, and a non-null id switches the screen to edit mode. When the view is created,
 * two requests start: one fetches the user's existing tops for the five-top limit, and the other
 * fetches bookmarks and builds the adapter whose selection set the submit button reads. Submitting
 * checks the name and selection, packs them into a parameter map and posts it, then finishes the
 * activity on success.
 */
package com.valbeto.valbeto.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.CreateTopAdapter;
import com.valbeto.valbeto.helpers.BitmapHelper;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.top.MyTop;
import com.valbeto.valbeto.requests.ESBResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTopFragment extends AbstractFragment<AbstractActivity> {

    private Button topButton;
    private RecyclerView topListView;
    private TextView topName;
    private TextView emptyView;
    private CreateTopAdapter adapter;
    private String[] selectedParticipants = {};
    private List<MyTop> tops = new ArrayList<>();
    private String topId;
    private MyTop currentTop = null;

    /**
     * myTop must be non-null, but its id may be null, which later puts the fragment in create
     * mode. The three argument keys must match those read in onCreateView.
     */
    public static Fragment newInstance(MyTop myTop, String[] selectedIds) {
        CreateTopFragment createTopFragment = new CreateTopFragment();
        Bundle args = new Bundle();
        args.putString("id", myTop.getId());
        args.putString("name", myTop.getName());
        args.putStringArray("participants", selectedIds);
        createTopFragment.setArguments(args);
        return createTopFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        topId = getArguments().getString("id");
        String name = getArguments().getString("name");
        String[] selectedIds = getArguments().getStringArray("participants");
        // currentTop is rebuilt from the arguments alone, so it carries just the id and name.
        currentTop = new MyTop();
        currentTop.setId(topId);
        currentTop.setName(name);
        mView = inflater.inflate(R.layout.fragment_create_top, parent, false);

        topButton = (Button) mView.findViewById(R.id.createTopButton);
        emptyView = (TextView) mView.findViewById(R.id.emptyView);

        BitmapHelper.customizeButton(getSuperActivity(),
                topButton,
                getResources().getColor(R.color.darkGold),
                getResources().getColor(R.color.lightGold));
        topName = (TextView) mView.findViewById(R.id.searchEditText);

        // A non-null id means edit mode: the name is prefilled, the button is relabelled, and the
        // passed ids become the initial selection handed to the adapter.
        if (topId != null) {

            topName.setText(currentTop.getName());
            topButton.setText(getString(R.string.edit_top));
            selectedParticipants = selectedIds;
        }

        topListView = (RecyclerView) mView.findViewById(R.id.listView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        topListView.setLayoutManager(mLayoutManager);

        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is always allowed, while creating is allowed only while fewer than five
                // tops are held. For example, four loaded tops pass and five show the limit
                // dialog. tops starts empty and is replaced when loadTops answers.
                if ((currentTop != null && currentTop.getId() != null) || tops.size() < 5) {
                    if (allFieldsAreOk() && !topName.getText().toString().isEmpty()) {
                        // The selection is capped at 100: 100 participants pass, while 101 show
                        // the maximum dialog.
                        if (adapter.selectedParticipants.size() > 100) {
                            getSuperActivity().showDialog(getString(R.string.top_favorite_maximum_reach));
                        } else {
                            Map<String, String> parameters = new HashMap<>();
                            parameters.put("top-name", topName.getText().toString());
                            // Selected ids are joined into one repeated-field string, so ids a and
                            // b give top-participants[]=a&top-participants[]=b.
                            parameters.put("", "top-participants[]=" + TextUtils.join("&top-participants[]=", adapter.selectedParticipants.toArray()));
                            // top-id is sent only when editing, so a request without it creates a
                            // new top.
                            if (currentTop != null && currentTop.getId() != null) {
                                parameters.put("top-id", currentTop.getId());
                            }
                            createMyTop(parameters);
                        }
                    } else {
                        getSuperActivity().showDialog(getString(R.string.top_error));
                    }
                } else {
                    getSuperActivity().showDialog(getString(R.string.top_maximum_reach));
                }
            }
        });

        loadTops();
        loadBookmarks();

        return mView;
    }

    private void loadTops() {
        ESBResponseListener<List<MyTop>> listener = new ESBResponseListener<List<MyTop>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<MyTop> myTopList) {
                tops = myTopList;
            }
        };

        RequestManager.getInstance().getMyTops(listener);
    }

    private void loadBookmarks() {
        // The loader stays up until the bookmarks answer arrives and the adapter exists.
        getSuperActivity().displayLoader();

        ESBResponseListener<List<Participant>> listener = new ESBResponseListener<List<Participant>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Participant> bookmarks) {
                getSuperActivity().hideLoader();
                // The adapter is created only here, so the submit button shows the error dialog
                // until bookmarks arrive. The adapter takes selectedParticipants so those ids
                // start out selected.
                adapter = new CreateTopAdapter(getSuperActivity(), bookmarks, selectedParticipants);
                topListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // emptyView is shown only when no bookmarks came back.
                if(bookmarks.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };

        RequestManager.getInstance().getBookmarksWithSuccess(listener);
    }

    public void createMyTop(Map<String, String> parameters) {
        ESBResponseListener<List<MyTop>> listener = new ESBResponseListener<List<MyTop>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<MyTop> myTopList) {
                getSuperActivity().hideLoader();
                getSuperActivity().setResult(Activity.RESULT_OK);

                // A new top gets a confirmation dialog whose OK button closes the activity, while
                // an edit closes it at once. RESULT_OK is set first, so the caller sees success
                // either way.
                if (topId == null) {
                    new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setMessage(getString(R.string.top_created))
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getSuperActivity().finish();
                                }
                            }).create().show();
                } else {
                    getSuperActivity().finish();
                }
            }
        };

        // The loader is shown before posting and hidden in the listener above once the answer
        // arrives.
        getSuperActivity().displayLoader();

        RequestManager.getInstance().postMyTop(parameters, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean allFieldsAreOk() {
        // Returns true only once the bookmarks adapter exists and at least one participant is
        // selected.
        return adapter != null && adapter.selectedParticipants != null && adapter.selectedParticipants.size() > 0;
    }
}
