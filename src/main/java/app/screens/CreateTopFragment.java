/*
 * Creates a new "top" or edits an existing one, with participants chosen from the user's
 * bookmarks. `newInstance` packs the top's id, its name and the already-chosen participant ids.
 * `onCreateView` rebuilds a MyTop from those, prefills the screen when an id is present, wires the
 * save button and starts two asynchronous loads. `loadTops` fetches all tops for the five-top
 * limit, and `loadParticipants` fetches the bookmarks and builds the adapter that holds the
 * selection. On save, the selection is checked, a form body is built and `createTop` posts it. On
 * success it sets RESULT_OK and finishes, showing a confirmation dialog first only for a new top.
 */
package app.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.CreateTopAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.top.MyTop;
import com.valbeto.valbeto.requests.ApiCallback;

import app.scoreboard.ButtonStyler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateTopFragment extends BaseFragment<BaseActivity> {
    private ListView listView;
    private CreateTopAdapter adapter;
    private Button saveButton;
    private TextView topNameField;
    private TextView emptyView;
    /**
     * Ids shown as preselected. The array is empty for a new top and comes from the arguments when
     * editing.
     */
    private String[] participants = new String[0];
    private MyTop top = null;
    private String topId;

    /**
     * Replaced wholesale by the `getAllTops` response, and only its size is read.
     */
    private List tops = new ArrayList<>();

    private boolean hasSelectedParticipants(){
        // The selection belongs to the adapter, which exists only after the bookmarks response has
        // built it.
        return adapter.selectedParticipants != null && adapter.selectedParticipants.size() > 0;
    }

    private void loadParticipants(){
        getSuperActivity().showLoading();
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onListLoaded(List list) {
                getSuperActivity().hideLoading();
                // Builds a fresh adapter on each load from the returned bookmarks and the
                // preselected `participants`.
                adapter = new CreateTopAdapter(getSuperActivity(), list, participants);
                listView.setAdapter(adapter);

                adapter.getItems().clear();
                adapter.getItems().addAll(list);
                adapter.notifyDataSetChanged();

                // The empty-state view shows only when no bookmarks came back.
                if (list.size() > 0){
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponseHTTP(Object response) {
                onListLoaded((List) response);
            }
        };
        ApiManager.getInstance().getBookmarks(callback);
    }

    private void loadTops(){
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onListLoaded(List list) {
                // Replaces the list reference rather than copying into it.
                tops = list;
            }

            @Override
            public void onResponseHTTP(Object response) {
                onListLoaded((List) response);
            }
        };
        ApiManager.getInstance().getAllTops(callback);
    }

    /**
     * `top` must be non-null because its id and name are read here. Its id may be null, which
     * marks a new top.
     */
    public static Fragment newInstance(MyTop top, String[] participants) {
        Fragment fragment = new CreateTopFragment();
        Bundle args = new Bundle();
        args.putString("id", top.getId());
        args.putString("name", top.getName());
        args.putStringArray("participants", participants);
        fragment.setArguments(args);
        return fragment;
    }

    public void createTop(Map body){
        final ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onListLoaded(List list) {
                getSuperActivity().hideLoading();
                getSuperActivity().setResult(BaseActivity.RESULT_OK);

                // A null `topId` means a new top, which waits for OK on the dialog before
                // finishing. An edited top finishes straight away.
                if (topId == null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                    builder.setMessage(getString(R.string.top_saved_dialog));
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            getSuperActivity().finish();
                        }
                    });
                    builder.create().show();
                } else {
                    getSuperActivity().finish();
                }
            }

            @Override
            public void onResponseHTTP(Object response) {
                onListLoaded((List) response);
            }
        };
        getSuperActivity().showLoading();
        ApiManager.getInstance().getTops(body, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read without a check, so the fragment must be built through `newInstance`.
        topId = getArguments().getString("id");
        String name = getArguments().getString("name");
        String[] participantIds = getArguments().getStringArray("participants");

        // `top` is non-null from here on, so the later create-or-update decisions hinge only on
        // its id.
        top = new MyTop();
        top.setId(topId);
        top.setName(name);

        rootView = inflater.inflate(R.layout.fragment_createtop, container, false);

        saveButton = (Button)rootView.findViewById(R.id.button_save_top);
        emptyView = (TextView)rootView.findViewById(R.id.textImg);
        ButtonStyler.styleButton(getSuperActivity(), saveButton, getResources().getColor(R.color.colorButtonDefaultBG), getResources().getColor(R.color.colorButtonDefault));
        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.jost_medium);
        topNameField = (TextView) rootView.findViewById(R.id.searchfield);
        topNameField.setTypeface(tf);

        if (topId != null){
            topNameField.setText(top.getName());
            saveButton.setText(getString(R.string.update_top));
            // Only when editing are the passed ids used as the preselection, and the adapter
            // receives them later.
            participants = participantIds;
        }

        listView = (ListView)rootView.findViewById(R.id.listView);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing is always allowed, but a new top needs fewer than five loaded tops. For
                // example, 5 tops gives `group_members_max_tops`.
                if ((top != null && top.getId() != null) || tops.size() < 5){
                    if (hasSelectedParticipants() && !topNameField.getText().toString().isEmpty()){
                        // Exactly 100 participants is accepted, while 101 shows
                        // `add_top_amount_exceeded`.
                        if (adapter.selectedParticipants.size() > 100){
                            getSuperActivity().showMessage(getString(R.string.add_top_amount_exceeded));
                        } else {
                            Map body = new HashMap();
                            body.put("top-name", topNameField.getText().toString());
                            // Empty key: the value already holds the encoded array parameters
                            body.put("", "top-participants[]=" + TextUtils.join("&top-participants[]=", adapter.selectedParticipants.toArray()));
                            if (top != null && top.getId() != null){
                                // "top-id" is added only for an existing top, which makes the
                                // request an update.
                                body.put("top-id", top.getId());
                            }

                            createTop(body);
                        }
                    } else {
                        getSuperActivity().showMessage(getString(R.string.add_top_no_participants));
                    }
                } else {
                    getSuperActivity().showMessage(getString(R.string.group_members_max_tops));
                }
            }
        });

        // Both requests run asynchronously, and nothing orders their responses relative to each
        // other.
        loadTops();
        loadParticipants();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
