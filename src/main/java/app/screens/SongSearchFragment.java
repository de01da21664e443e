/*
 * Shows a song search screen: pressing the keyboard's search action with a trimmed query of at
 * least five characters hides the hint and keyboard, shows a loading state and asks ApiManager to
 * search songs. The callback then replaces the list adapter's items with the results. A shorter
 * query shows a message instead. The adapter is created in onCreateView and shared with the
 * callback, so results fill the list bound at that time.
 */
package app.screens;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.SongAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.requests.ApiCallback;

import java.util.List;

public class SongSearchFragment extends BaseFragment<BaseActivity> {

    /**
     * Created in onCreateView and bound to the ListView; the search callback writes its results
     * into this adapter's item list.
     */
    private SongAdapter songAdapter;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is also stored in the inherited rootView field.
        final View view = rootView = inflater.inflate(R.layout.fragment_song_search, container, false);
        ListView listView = view.findViewById(R.id.recyclerview);
        final TextView hintView = view.findViewById(R.id.searchHint);
        songAdapter = new SongAdapter(getSuperActivity());
        listView.setAdapter(songAdapter);

        // The bold font is loaded once and applied only to the search field.
        final Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(
                view.getContext(), R.font
                        .louis_george_bold);

        final EditText searchField = view.findViewById(R.id.searchField);
        searchField.setTypeface(tf);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a query; any other editor action skips to the
                // final return.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchField.getText().toString().trim();
                    // For example, "  hello " trims to "hello", whose length of 5 passes, while
                    // "abcd" has length 4 and shows the message.
                    if (query.length() >= 5) {
                        hintView.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) getSuperActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        searchField.clearFocus();
                        showLoading();
                        ApiCallback<List> callback = new ApiCallback<List>(getSuperActivity()) {

                            @Override
                            public void onResponseHTTP(List object) {
                                // Clearing before adding makes the list show only the latest
                                // results, and notifyDataSetChanged redraws the ListView.
                                songAdapter.getItems().clear();
                                songAdapter.getItems().addAll(object);
                                songAdapter.notifyDataSetChanged();
                                hideLoading();
                            }
                        };
                        ApiManager.getInstance().searchSongs(query, false, callback);
                    } else {
                        getSuperActivity().showMessage(getString(R.string.missing_query_msg));
                    }
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        return view;
    }
}
