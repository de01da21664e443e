/*
 * Lists the user's own tops, loaded from the API, next to four fixed tops built locally, and sends
 * taps to screens that rank, create, edit or delete them. The adapter owns the live list of the
 * user's tops: loadMyTops replaces adapter.myTops on each response, and the add button's limit
 * check reads it from there. Every screen is started with request code 1. A RESULT_OK return
 * reloads the list, as do onResume and a successful delete.
 */
package app.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.CountryActivity;
import com.valbeto.valbeto.activities.CreateTopActivity;
import com.valbeto.valbeto.activities.RankTopActivity;
import com.valbeto.valbeto.adapters.TopAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.top.MyTop;
import com.valbeto.valbeto.requests.ApiCallback;

import app.scoreboard.ButtonStyler;
import com.valbeto.valbeto.listeners.OnTopActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopsFragment extends BaseFragment<BaseActivity> implements OnTopActionListener {

    private RecyclerView recyclerView;
    private Button addButton;
    private TopAdapter adapter;
    private List<MyTop> myTops = new ArrayList<>();
    /**
     * Fixed entries, each a map with name, description and image keys. The image is a drawable
     * resource id stored as a string.
     */
    private List<HashMap<String, String>> otherTops = new ArrayList<>();

    /**
     * Swaps the adapter's list for the response. The fragment's own myTops field keeps its initial
     * list and is not updated.
     */
    private void loadMyTops() {
        ApiCallback callbackTops = new ApiCallback(getSuperActivity()) {
            public void updateMyTops(List<MyTop> allTops) {

                adapter.myTops = allTops;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onResponseHTTP(Object response) {
                List<MyTop> allTops = (List<MyTop>) response;
                updateMyTops(allTops);
            }
        };
        ApiManager.getInstance().getAllTops(callbackTops);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tops, container, false);

        addButton = rootView.findViewById(2131361950);
        ButtonStyler.styleButton(getSuperActivity(), addButton, getResources().getColor(R.color.darkYellow), getResources().getColor(R.color.yellow));

        recyclerView = rootView.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        // Cleared first so that a recreated view does not append the four fixed entries a second
        // time.
        otherTops.clear();
        HashMap<String, String> heatTop = new HashMap<String, String>();
        heatTop.put("name", getString(R.string.heat_name));
        heatTop.put("description", getString(R.string.heat_description));
        heatTop.put("image", String.valueOf(R.drawable.thumb_thermo_img));
        otherTops.add(heatTop);
        HashMap<String, String> compactionTop = new HashMap<String, String>();
        compactionTop.put("name", getString(R.string.compaction_name));
        compactionTop.put("description", getString(R.string.compactio_description));
        compactionTop.put("image", String.valueOf(R.drawable.thumb_pavage_img));
        otherTops.add(compactionTop);
        HashMap<String, String> postitTop = new HashMap<String, String>();
        postitTop.put("name", getString(R.string.postit_name));
        postitTop.put("description", getString(R.string.postit_description));
        postitTop.put("image", String.valueOf(R.drawable.thumb_postit_img));
        otherTops.add(postitTop);
        HashMap<String, String> countryTop = new HashMap<String, String>();
        countryTop.put("name", getString(R.string.country_name));
        countryTop.put("description", getString(R.string.country_description));
        countryTop.put("image", String.valueOf(R.drawable.thumb_globe_img));
        otherTops.add(countryTop);

        // Until loadMyTops answers, the adapter shows the empty myTops list.
        adapter = new TopAdapter(getSuperActivity(), myTops, otherTops, this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most five tops: with five or more, a message is shown instead of the creation
                // screen.
                if (adapter.myTops.size() >= 5) {
                    getSuperActivity().showMessage(getString(R.string.max_tops));
                } else {
                    Intent intent = new Intent(getSuperActivity(), CreateTopActivity.class);
                    // Request code 1 lets onActivityResult reload the tops when creation returns
                    // RESULT_OK.
                    startActivityForResult(intent, 1);
                }
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMyTops();
    }


    @Override
    public void onOtherTopAt(int position) {
        // Entries are identified by comparing their name with the string resources used to build
        // them. The first three open the ranking screen with modes "1" to "3". The country entry
        // opens its own screen and passes the whole map as an extra.
        HashMap<String, String> top = adapter.otherTops.get(position);
        if (top.get("name").equals(getString(R.string.heat_name))) {
            Intent intent = new Intent(getSuperActivity(), RankTopActivity.class);
            intent.putExtra("mode", "1");
            intent.putExtra("name", top.get("name"));
            startActivityForResult(intent, 1);
        } else if (top.get("name").equals(getString(R.string.compaction_name))) {
            Intent intent = new Intent(getSuperActivity(), RankTopActivity.class);
            intent.putExtra("mode", "2");
            intent.putExtra("name", top.get("name"));
            startActivityForResult(intent, 1);
        } else if (top.get("name").equals(getString(R.string.postit_name))) {
            Intent intent = new Intent(getSuperActivity(), RankTopActivity.class);
            intent.putExtra("mode", "3");
            intent.putExtra("name", top.get("name"));
            startActivityForResult(intent, 1);
        } else if (top.get("name").equals(getString(R.string.country_name))) {
            Intent intent = new Intent(getSuperActivity(), CountryActivity.class);
            intent.putExtra("country", top);
            startActivityForResult(intent, 1);
        }

    }

    @Override
    public void onTopAt(int position) {
        // Passes the top's id, name and participants to the ranking screen.
        MyTop top = adapter.myTops.get(position);
        Intent intent = new Intent(getSuperActivity(), RankTopActivity.class);
        intent.putExtra("id", top.getId());
        intent.putExtra("name", top.getName());
        intent.putExtra("participants", top.getParticipantArray());
        startActivityForResult(intent, 1);
    }

    @Override
    public void onEditTopAt(int position) {
        // Sends the same extras as onTopAt, but to the creation screen.
        MyTop top = adapter.myTops.get(position);
        Intent intent = new Intent(getSuperActivity(), CreateTopActivity.class);
        intent.putExtra("id", top.getId());
        intent.putExtra("name", top.getName());
        intent.putExtra("participants", top.getParticipantArray());
        startActivityForResult(intent, 1);
    }

    @Override
    public void deleteTopAt(int position) {
        // The top is captured before the dialog opens, so confirming deletes this object even if
        // the adapter's list is replaced while the dialog is up.
        final MyTop top = adapter.myTops.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getSuperActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        // Cancel only dismisses the dialog; OK calls deleteTop.
        builder.setTitle(getString(R.string.top_delete_title)).setMessage(getString(R.string.top_delete_message)).setNegativeButton(2131886134,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTop(top);
            }
        }).create().show();
    }

    public void deleteTop(final MyTop top) {
        // Loading is shown before the request and hidden when the delete response arrives; the
        // list is then reloaded.
        ApiCallback callback = new ApiCallback(getSuperActivity()) {

            @Override
            public void onResponseHTTP(Object response) {
                // The cast routes the generic callback to the GenericResponse overload below.
                onResponseHTTP((GenericResponse) response);
            }

            public void onResponseHTTP(GenericResponse response) {
                getSuperActivity().hideLoading();
                loadMyTops();
            }
        };
        getSuperActivity().showLoading();
        ApiManager.getInstance().deleteTop(top.getId(), callback);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK triggers a reload; a cancelled screen leaves the list
        // as it is.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadMyTops();
            }
        }
    }

}
