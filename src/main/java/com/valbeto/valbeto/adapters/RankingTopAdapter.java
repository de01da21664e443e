/*
 * Renders participants in ranking order in a ListView, each row showing a 1-based position, a
 * flag, the artist and the song title. Row styling follows rank: separate gradients for the first
 * three places, a shared top-ten gradient and light text for places four to ten, and a live-view
 * gradient with plain text beyond. Rows come straight from the Participant items, with no Realm
 * lookup and no points figure.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.showWS.Participant;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.Collection;

import app.scoreboard.ImageLoader;

public class RankingTopAdapter extends ArrayAdapter<Participant> {

    private static final String TAG = RankingAdapter.class.getSimpleName();

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Items are supplied later through addAll.
     */
    public RankingTopAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public class ViewHolder {
        View backgroundCoverView;
        TextView participantPosition;
        ImageView participantCountryFlag;
        TextView participantArtist;
        TextView participantSong;
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Participant> items) {
        return super.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        final Participant item = getItem(position);

        // A new row is inflated only when no recycled view is offered; otherwise the holder stored
        // in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.rank_item_top, viewGroup, false);
            holder.backgroundCoverView = convertView.findViewById(R.id.backgroundCover);
            holder.participantPosition = convertView.findViewById(R.id.participantPosition);
            holder.participantCountryFlag = convertView.findViewById(R.id.participantCountryFlag);
            holder.participantArtist = convertView.findViewById(R.id.participantArtist);
            holder.participantSong = convertView.findViewById(R.id.participantSong);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Index 0 is shown as "1".
        holder.participantPosition.setText(String.format("%d", position + 1));

        // Index 3 and above first get the live-view gradient; indices 3 to 9 replace it with the
        // top-ten gradient below.
        switch (position) {
            case 0:
                holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_first_in_ranking));
                break;
            case 1:
                holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_second_in_ranking));

                break;
            case 2:
                holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_third_in_ranking));

                break;
            default:
                holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_to_place_live_view));

        }


        if (position == 0) {

            // Every rank branch sets all the text colours it uses, so recycled rows do not keep
            // colours from an earlier position.
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantArtist.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantSong.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        } else if (position == 1) {
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantArtist.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantSong.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        } else if (position == 2) {
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantArtist.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantSong.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        } else if (position > 2 && position < 10) {
            // Indices 3 to 9, places four to ten, switch to light text on the top-ten background.
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.background_light));
            holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_top_ten));
            holder.participantArtist.setTextColor(mContext.getResources().getColor(R.color.background_light));
            holder.participantSong.setTextColor(mContext.getResources().getColor(R.color.background_light));
        } else if (position > 9) {
            // From index 10 on, rows keep the live-view gradient with the default text colour.
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.text_color));
            holder.participantArtist.setTextColor(mContext.getResources().getColor(R.color.text_color));
            holder.participantSong.setTextColor(mContext.getResources().getColor(R.color.text_color));
        }

        holder.participantArtist.setText(item.getArtist());
        holder.participantSong.setText(item.getSongTitle());
        // The flag is looked up by the English country name.
        ImageLoader.loadImage(mContext, holder.participantCountryFlag, item.getCountryNameEn(), false);


        return convertView;
    }

    @Override
    public Participant getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it follows the place in the ranking rather than the
        // participant.
        return position;
    }
}
