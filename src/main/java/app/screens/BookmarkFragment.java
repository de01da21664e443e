/*
 * Shows the user's bookmarked participants in a list, most recent year first, and lets them remove
 * entries or open the bookmark search screen. Each onStart reloads the list from ApiManager,
 * replaces the adapter's items in place, sorts them and switches between the list and an empty
 * placeholder. The adapter reports row actions back through onParticipantRemoved, which deletes
 * the bookmark on the server and drops the row locally only after an OK response.
 */
package app.screens;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.BookmarkSearchActivity;
import com.valbeto.valbeto.adapters.BookmarkAdapter;
import com.valbeto.valbeto.listeners.OnBookmarkActionListener;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;

import app.scoreboard.ButtonStyler;
import app.scoreboard.Navigator;

import java.util.Collections;
import java.util.List;

public class BookmarkFragment extends BaseFragment<BaseActivity> implements OnBookmarkActionListener {

    private ListView listView;
    private TextView textView;
    private LinearLayout emptyView;
    private BookmarkAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        textView = (TextView) rootView.findViewById(R.id.placeholder_song_search);
        // The string resource is parsed as HTML, so any markup in it is rendered in the
        // placeholder text.
        textView.setText(Html.fromHtml(getString(R.string.no_bookmarks)));
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyView);
        // The adapter is created once per view and given this fragment as its listener;
        // refreshBookmarks later refills its item list in place.
        mAdapter = new BookmarkAdapter(getSuperActivity(), this);
        listView.setAdapter(mAdapter);

        Button button = (Button) rootView.findViewById(R.id.findBookmarks);
        ButtonStyler.styleButton(getSuperActivity(), button, getResources().getColor(R.color.darkGold), getResources().getColor(R.color.lightGold));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user comes back from the search screen, onStart runs again, so
                // bookmarks added there show up here.
                Navigator.startScreen(getSuperActivity(), BookmarkSearchActivity.class);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshBookmarks();
    }

    // Sorts participants by year, most recent first
    private int sortingComparator(Participant a, Participant b) {
        // Years are parsed from strings on every comparison, so a non-numeric year throws
        // NumberFormatException during the sort. Example: a is 2019 and b is 2021 gives 2, which
        // maps to 1, so a sorts after b.
        int compare = Integer.parseInt(b.getYear()) - Integer.parseInt(a.getYear());

        if (compare < 0) {
            return -1;
        } else if (compare > 0) {
            return 1;
        }

        return 0;
    }

    private void refreshBookmarks() {
        // The loading indicator stays up until the response handler hides it.
        getSuperActivity().showLoading();
        ApiManager.getInstance().getBookmarks(new ApiCallback<List<Participant>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Participant> items) {
                getSuperActivity().hideLoading();
                // The adapter's own list is cleared before refilling, so repeated onStart calls
                // don't pile up duplicates.
                mAdapter.getItems().clear();
                mAdapter.getItems().addAll(items);
                Collections.sort(mAdapter.getItems(), (p1, p2) -> sortingComparator(p1, p2));
                mAdapter.notifyDataSetChanged();
                // INVISIBLE rather than GONE keeps the hidden view's layout space.
                if (items.size() > 0) {
                    emptyView.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onParticipantRemoved(final int position) {
        // The participant is taken by position before the request and later removed by identity,
        // so the right row goes even if positions change meanwhile.
        final Participant item = mAdapter.getItem(position);

        getSuperActivity().showLoading();
        ApiManager.getInstance().deleteBookmark(item.getIdParticipant(), new ApiCallback<GenericResponse>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(GenericResponse genericResponse) {
                getSuperActivity().hideLoading();
                // On a non-OK response the row stays in the list.
                if (genericResponse.isOK()) {
                    mAdapter.getItems().remove(item);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
