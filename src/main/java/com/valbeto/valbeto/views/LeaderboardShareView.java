/*
 * Builds a shareable leaderboard layout. The constructor taking a show and a ranking inflates a
 * layout and places the ranked participants in a grid of ten rows whose columns read top to
 * bottom. It then sizes the grid so its ten rows fit on one page and fills in the show title and
 * brand text. The other constructors only call the parent and inflate nothing, so only the
 * show-and-ranking constructor yields a filled view.
 */
package com.valbeto.valbeto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.ShareAdapter;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.showWS.Point;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardShareView extends RelativeLayout {

    public LeaderboardShareView(Context context, Show show, List<Point> rankingUsers) {
        super(context);
        initView(show,rankingUsers);
    }

    public LeaderboardShareView(Context context) {
        super(context);
    }

    public LeaderboardShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeaderboardShareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LeaderboardShareView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initView(Show show, List<Point> rankingUsers) {
        inflate(getContext(), R.layout.share_view2, this);

        RelativeLayout relativeLayoutShare = (RelativeLayout) findViewById(R.id.relativeLayoutShare);
        TextView showTextView = (TextView) findViewById(R.id.showTextView);
        TextView brandTextView = (TextView) findViewById(R.id.brandTextView);
        GridView groupGridView = (GridView) findViewById(R.id.groupGridView);

        if (groupGridView != null) {
            // Lists of up to 20 entries use two columns, and each further ten entries adds one
            // column up to seven; above 70 the quotient stays, so 85 entries give 8 columns.
            int numColumn=rankingUsers.size()/10;
            if (rankingUsers.size() <= 20) {
                numColumn = 2;
            } else if (rankingUsers.size() <= 30) {
                numColumn = 3;
            } else if (rankingUsers.size() <= 40) {
                numColumn = 4;
            } else if (rankingUsers.size() <= 50) {
                numColumn = 5;
            } else if (rankingUsers.size() <= 60) {
                numColumn = 6;
            } else if (rankingUsers.size() <= 70) {
                numColumn = 7;
            }

            List<Point> usersGridViewFormat = new ArrayList<>();

            // Reorder the elements in order to make the leaderboard display correctly on a grid view.
            int rowIndex = 0;
            int columnOffset = 0;
            // Cells are visited row by row, but the cell at row r and column c takes ranking index
            // r + 10·c, so columns read downward: with 3 columns, cell 4 is row 1, column 1,
            // showing index 11 as position 12.
            for(int i=0; i< (numColumn * 10); i++){

                if (i > 0 && i%numColumn == 0) {
                    rowIndex ++;
                    columnOffset = 0;
                }
                int indexToAdd = rowIndex+columnOffset;
                Point entry = new Point();

                // A cell whose index is at or past the list's end stays a blank Point, because get
                // throws and the exception is swallowed; the column offset then does not advance.
                if(indexToAdd <= rankingUsers.size()) {
                    try {
                        entry.setParticipantId(rankingUsers.get(indexToAdd).getParticipantId());
                        entry.setPosition(indexToAdd+1);
                        columnOffset+=10;

                    } catch (IndexOutOfBoundsException outException) {
                        // Do nothing
                    }
                }
                usersGridViewFormat.add(i, entry);
            }

            ShareAdapter shareAdapter = new ShareAdapter(getContext(), show, usersGridViewFormat);
            shareAdapter.clear();
            shareAdapter.addAll(usersGridViewFormat);
            groupGridView.setAdapter(shareAdapter);
            groupGridView.setNumColumns(numColumn);

            // Make the group view bigger to display it on one page
            ViewGroup.LayoutParams params = groupGridView.getLayoutParams();
            // The grid height is the summed measured height of the first ten item views, one per
            // row, less 115 dp.
            final float marginView = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, getResources().getDisplayMetrics());
            int totalHeight = 0;
            for (int i = 0; i < 10; i++) {
                View listItem = shareAdapter.getView(i, null, groupGridView);
                listItem.measure(0, 0);
                totalHeight = totalHeight + listItem.getMeasuredHeight();
            }
            params.height = totalHeight-(int)marginView;
            groupGridView.setLayoutParams(params);

        }

        // This runs whether or not the grid view was found.
        showTextView.setText(show.getDisplayedTitleForShare());
        brandTextView.setText(R.string.brand);

    }
}
