/*
 * Lets the user search participants by text and bookmark results, with a local cap of 100
 * bookmarks. onCreateView wires the adapter and search field and fetches the current bookmarks
 * once into the bookmarks field. A search action with at least five trimmed characters hides the
 * hints and keyboard, shows a loader and replaces the adapter's items with the response. Selecting
 * a row through onParticipantSelected posts the bookmark, then adds it to bookmarks and removes it
 * from the results, so later cap checks count it.
 */
package com.valbeto.valbeto.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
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

import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.BookmarkSearchAdapter;
import com.valbeto.valbeto.listeners.OnBookmarkSearchActionListener;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ESBResponseListener;

import java.util.List;

public class BookmarkSearchFragment extends AbstractFragment<AbstractActivity> implements OnBookmarkSearchActionListener {

    public static final String TAG = "SongSearchFragment";
    /**
     * Null until the refreshBookmarks response arrives; used only for the 100-bookmark limit and
     * grows locally with each successful post.
     */
    private List<Participant> bookmarks;
    private BookmarkSearchAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_search_bookmark, container, false);

        final ListView listView = (ListView) mView.findViewById(R.id.listView);
        final TextView textView = (TextView) mView.findViewById(R.id.placeholder_song_search);

        final ImageView imageView = (ImageView) mView.findViewById(R.id.bookmarkImage);

        textView.setText(Html.fromHtml(getString(R.string.bookmark_search_text)));

        // This fragment is the adapter's listener, so tapping a result arrives in
        // onParticipantSelected.
        mAdapter = new BookmarkSearchAdapter(getSuperActivity(), this);
        listView.setAdapter(mAdapter);

        final EditText searchEditText = (EditText) mView.findViewById(R.id.searchEditText);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query; any other action just falls
                // through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString = searchEditText.getText().toString().trim();

                    // Length is counted after trimming, e.g. "  abcd " becomes "abcd" with 4
                    // characters and shows the error dialog instead of querying.
                    if (searchString.length() >= 5) {
                        textView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);

                        // The keyboard is hidden and focus cleared so the results list isn't
                        // covered.
                        InputMethodManager imm = (InputMethodManager) getSuperActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        searchEditText.clearFocus();

                        displayLoader();
                        ESBResponseListener listener = new ESBResponseListener<List<Participant>>(getSuperActivity()) {
                            @Override
                            public void onResponseHTTP(List<Participant> items) {
                                // New results replace the previous search rather than being
                                // appended; the loader is hidden once the adapter is updated.
                                mAdapter.getItems().clear();
                                mAdapter.getItems().addAll(items);
                                mAdapter.notifyDataSetChanged();
                                hideLoader();
                            }
                        };

                        RequestManager.getInstance().getSearchSong(searchString, true, listener);
                    } else {
                        getSuperActivity().showDialog(getString(R.string.dialog_error_search));
                    }
                }

                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        // Bookmarks are fetched once per view creation; after that the count only changes through
        // local adds in onParticipantSelected.
        refreshBookmarks();
        return mView;
    }

    @Override
    public void onParticipantSelected(int position) {
        // While bookmarks is still null the limit isn't checked and the selection goes ahead. With
        // 100 loaded bookmarks the dialog shows and no request is sent.
        if (bookmarks != null && bookmarks.size() >= 100) {
            getSuperActivity().showDialog(getSuperActivity().getString(R.string.bookmark_maximum_reach));
        } else {
            // The participant is captured before the request so it can be removed by identity once
            // the response arrives.
            final Participant participant = mAdapter.getItem(position);
            getSuperActivity().displayLoader();
            RequestManager.getInstance().postBookmark(participant.getIdParticipant(), new ESBResponseListener<GenericResponse>(getSuperActivity()) {
                @Override
                public void onResponseHTTP(GenericResponse genericResponse) {
                    getSuperActivity().hideLoader();
                    if (genericResponse.isOK()) {
                        // If the bookmark list hasn't arrived yet, the new bookmark isn't counted
                        // locally.
                        if (bookmarks != null) {
                            bookmarks.add(participant);
                        }
                        // Removing the bookmarked participant from the results stops it being
                        // selected again from this list.
                        mAdapter.getItems().remove(participant);
                        mAdapter.notifyDataSetInvalidated();
                    }
                }
            });
        }
    }

    private void refreshBookmarks() {
        RequestManager.getInstance().getBookmarksWithSuccess(new ESBResponseListener<List<Participant>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Participant> items) {
                // The whole list reference is replaced; later adds in onParticipantSelected go
                // into this returned list.
                bookmarks = items;
            }
        });
    }
}
