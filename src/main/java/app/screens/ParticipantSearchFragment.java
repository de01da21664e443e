/*
 * Lets the user search by phrase and bookmark a participant from the results. The fragment
 * inflates the layout, builds the result adapter with itself as the selection listener, wires the
 * search action on the input field, and then loads existing bookmarks. A search replaces the
 * adapter's items. Picking an item sends an add-bookmark request, and on success moves that item
 * from the results into the participants list. The participants list is shared state: it starts
 * empty, is replaced when the bookmark load answers, and is the count checked against the cap.
 */
package app.screens;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.BookmarkSearchAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;

import java.util.ArrayList;
import java.util.List;

import com.valbeto.valbeto.listeners.OnBookmarkSearchActionListener;

public class ParticipantSearchFragment extends BaseFragment<BaseActivity> implements OnBookmarkSearchActionListener {
    public static final String TAG = SongSearchFragment.class.getSimpleName();

    private BookmarkSearchAdapter adapter;
    /**
     * Replaced wholesale by the loaded bookmark list, then grows by one per successful add; until
     * the load answers, the cap check counts the initial empty list.
     */
    private List participants = new ArrayList();

    /**
     * Asynchronous: the field is swapped only when the callback runs, so callers cannot rely on it
     * being filled on return.
     */
    private void loadParticipants(){
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onListLoaded(List list) {
                participants = list;
            }

            @Override
            public void onResponseHTTP(Object response) {
                onListLoaded((List) response);
            }
        };
        ApiManager.getInstance().getBookmarks(callback);
    }

    @Override
    public void onParticipantSelected(int position) {
        // At 199 bookmarks the request still goes out and can bring the count to 200; from 200 on
        // only a message is shown and no request is sent.
        if (participants.size() >= 200){
            getSuperActivity().showMessage(getSuperActivity().getString(R.string.max_participants_reached));
        } else {
            // Captured as a final reference so the callback adds and removes this exact object
            // rather than whatever sits at the position later.
            final Participant participant = (Participant) adapter.getItem(position);
            getSuperActivity().showLoading();
            ApiCallback callback = new ApiCallback(getSuperActivity()) {
                @Override
                public void onResponseHTTP(Object response) {
                    // The cast makes Java pick the more specific GenericResponse overload below;
                    // without it this call would resolve to itself and recurse.
                    onResponseHTTP((GenericResponse) response);
                }

                public void onResponseHTTP(GenericResponse response) {
                    getSuperActivity().hideLoading();
                    if (response.isOK()){
                        participants.add(participant);
                        // Removal is by object equality, so the chosen entry leaves the results,
                        // and invalidating makes the list redraw without it.
                        adapter.getItems().remove(participant);
                        adapter.notifyDataSetInvalidated();
                    }
                }
            };
            ApiManager.getInstance().addBookmark(participant.getIdParticipant(), callback);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_songsearch, container, false);

        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        final TextView hint = (TextView)rootView.findViewById(R.id.songinfo_text);
        final ImageView icon = (ImageView)rootView.findViewById(R.id.icon);
        String htmlTextString = getString(R.string.participant_search_hint);
        // The hint string resource holds HTML markup, which is rendered into styled text here.
        Spanned result = Html.fromHtml(htmlTextString);
        hint.setText(result);

        // Passing this fragment makes the adapter report row choices back through
        // onParticipantSelected.
        adapter = new BookmarkSearchAdapter(getSuperActivity(), this);
        listView.setAdapter(adapter);

        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.jost_medium);
        final EditText searchText = (EditText) rootView.findViewById(R.id.searchfield);
        searchText.setTypeface(tf);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchPhrase = searchText.getText().toString().trim();
                    // Length is checked after trimming, so "  abcd " counts as 4 characters and is
                    // rejected.
                    if (searchPhrase.length() >= 5){
                        hint.setVisibility(View.GONE);
                        icon.setVisibility(View.GONE);

                        InputMethodManager imm = (InputMethodManager)getSuperActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes the soft keyboard so the results list is not hidden behind it.
                        imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        searchText.clearFocus();

                        showLoading();
                        ApiCallback apiCallback = new ApiCallback(getSuperActivity()) {
                            public void onListLoaded(List list) {
                                // Clears before adding, so each search shows only the latest
                                // results and never an appended mix.
                                adapter.getItems().clear();
                                adapter.getItems().addAll(list);
                                adapter.notifyDataSetChanged();
                                hideLoading();
                            }

                            @Override
                            public void onResponseHTTP(Object response) {
                                onListLoaded((List) response);
                            }
                        };
                        ApiManager.getInstance().searchSongs(searchPhrase, Boolean.TRUE, apiCallback);
                    } else {
                        getSuperActivity().showMessage(getString(R.string.search_phrase_too_short));
                    }
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            }
        });

        // Runs after the adapter exists, so selections made once the view is shown have an adapter
        // to read from.
        loadParticipants();
        return rootView;
    }
}
