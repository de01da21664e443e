/*
 * Renders ranked Point rows in a ListView, each showing a 1-based position, a flag, a name and a
 * points figure. Each row looks up its Participant in Realm by the point's participant id and
 * closes that Realm instance before returning. Styling depends on rank: separate looks for the
 * first three places, a shared top-ten look for places four to ten, and plain colours beyond that.
 * Points come from the participant's official points once setOfficialResultActivated(true) is
 * called. Otherwise they come from the point's community or regular points, depending on mode.
 * Values of 30 or more count up from zero only for rows bound within 1.5 seconds of the creation
 * date.
 */
package com.valbeto.valbeto.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.nhaarman.listviewanimations.ArrayAdapter;

import io.realm.Realm;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import com.valbeto.valbeto.enums.ShowRankingType;

import app.scoreboard.ImageLoader;

public class RankingAdapter extends ArrayAdapter<Point> {

    private static final String TAG = RankingAdapter.class.getSimpleName();


    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Chooses community points or regular points when official results are off.
     */
    private final ShowRankingType mode;
    private final boolean isNationalSelection;

    private boolean officialResultActivated;
    /**
     * The count-up animation is allowed only for rows bound within 1500 ms of this time.
     */
    private Date creationDate;
    /**
     * When true, name and points text are enlarged to 16sp in the non-official branch of getView.
     */
    private boolean capture;

    public RankingAdapter(Context context,boolean isNationalSelection, ShowRankingType mode, Date date) {
        super();
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mode = mode;
        this.isNationalSelection = isNationalSelection;
        this.creationDate = date;
        this.capture = false;
    }

    public class ViewHolder {
        View backgroundCoverView;
        View backgroundGrey;
        TextView participantPosition;
        ImageView participantCountryFlag;
        TextView participantCountryName;
        TextView participantPoints;
        boolean animated;

    }

    /**
     * Values under 30, or a holder marked animated, get their text set directly. Otherwise a
     * ValueAnimator counts from 0 to the value over 1500 ms and rewrites the text on every frame.
     * E.g. 12 shows "12" at once, while 58 counts up from 0 to 58.
     */
    private void startCountAnimation(int value,ViewHolder holder) {

        if(value >= 30 && !holder.animated){
            ValueAnimator animator = ValueAnimator.ofInt(0, value);
            animator.setDuration(1500);
            animator.addUpdateListener(animation -> holder.participantPoints.setText(animation.getAnimatedValue().toString()));
            animator.start();
        }
        else {
            holder.participantPoints.setText(String.format(Locale.getDefault(), "%d", value));

        }


    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Point> items) {
        return super.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;
        final Point item = getItem(position);
        final Realm realm = Realm.getDefaultInstance();
        // The managed Participant stays readable only until realm.close(), so every read of it
        // happens before both returns.
        final Participant participant = realm.where(Participant.class).equalTo("idParticipant", item.getParticipantId()).findFirst();

        // A new row is inflated only when no recycled view is offered; otherwise the holder stored
        // in the view's tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.rank_item, viewGroup, false);
            holder.backgroundCoverView = convertView.findViewById(R.id.backgroundCover);
            holder.participantPosition = convertView.findViewById(R.id.participantPosition);
            holder.participantCountryFlag = convertView.findViewById(R.id.participantCountryFlag);
            holder.participantCountryName = convertView.findViewById(R.id.participantCountryName);
            holder.participantPoints = convertView.findViewById(R.id.participantPoints);
            holder.backgroundGrey = convertView.findViewById(R.id.backgroundGrey);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        long MAX_ANIMATION_DURATION = 1500;
        // animated becomes true once more than 1500 ms have passed since creationDate. E.g. for an
        // adapter created at t, a bind at t+1000 gives false (count-up allowed), and a bind at
        // t+2000 gives true (static text).
        holder.animated = new Date().getTime() - MAX_ANIMATION_DURATION > creationDate.getTime();

        // Positions are shown 1-based, so index 0 reads "1".
        holder.participantPosition.setText(String.format("%d", position + 1));
        // These default colours are set on every bind; the rank branches below override them where
        // needed.
        holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
        holder.participantPoints.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        // Only places one to three get their own cover here. Index 3 and above get the default
        // gradient, which indices 3 to 9 then replace with the top-ten gradient below.
        switch (position){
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
                holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_to_place_in_ranking));

        }


        if (position == 0) {
            holder.participantPoints.setBackground(mContext.getResources().getDrawable(R.drawable.top_ranking_item));
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        } else if (position == 1) {
            holder.participantPoints.setBackground(mContext.getResources().getDrawable(R.drawable.second_ranking_item));
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        } else if (position == 2) {
            holder.participantPoints.setBackground(mContext.getResources().getDrawable(R.drawable.third_ranking_item));
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));
            holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.rank_text_color));

        } else if (position > 2 && position < 10) {
            // Indices 3 to 9, i.e. places four to ten, share the top-ten background and light text
            // colours.
            holder.participantPoints.setBackground(mContext.getResources().getDrawable(R.drawable.tenth_ranking_item));
            holder.participantPoints.setTextColor(mContext.getResources().getColor(R.color.background_light));
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.background_light));
            holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bg_gradient_top_ten));
            holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.background_light));
        } else if (position > 9) {
            // From index 10, the eleventh place, rows use the default badge and text colour.
            holder.participantPoints.setBackground(mContext.getResources().getDrawable(R.drawable.default_ranking_item));
            holder.participantPoints.setTextColor(mContext.getResources().getColor(R.color.text_color));
            holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.text_color));
            holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.text_color));
        }

        /*
         * Handle name of rows
         */
        if (isNationalSelection) {
            // In a national selection the row is named by the artist; otherwise by the English
            // country name upper-cased in the default locale.
            holder.participantCountryName.setText(participant.getArtist());
        } else {
            holder.participantCountryName.setText(participant.getCountryNameEn().toUpperCase());
        }

        /*
         * Set flag
         */
        ImageLoader.loadImage(mContext, holder.participantCountryFlag, participant.getCountryNameEn(), false);
        // A show order of 99 or more greys the row with a half-transparent overlay. In official
        // mode such rows also hide their points.
        if (participant.getShowOrder() >= 99) {
            holder.backgroundGrey.setVisibility(View.VISIBLE);
            holder.backgroundGrey.setBackgroundColor(mContext.getResources().getColor(R.color.grey_item));
            holder.backgroundGrey.setAlpha(0.5f);
        }else{
            holder.backgroundGrey.setVisibility(View.GONE);
        }

        // The official branch returns early, so the capture text sizing below is not applied in
        // this mode. Null official points hide the figure.
        if (officialResultActivated) {
            if (participant.getOfficialPoints() != null) {
                holder.participantPoints.setVisibility(View.VISIBLE);

                startCountAnimation(participant.getOfficialPoints().intValue(), holder);
            } else {
                holder.participantPoints.setVisibility(View.GONE);

            }
            if (participant.getShowOrder() >= 99) {
                holder.participantPoints.setVisibility(View.GONE);
            }
            realm.close();
            return convertView;
        } else {

            switch (mode) {
                case Community:
                    holder.participantPoints.setVisibility(View.VISIBLE);
                    // A value of -1 or lower means no community points, and the figure is hidden.
                    if (item.getCommunityPoints() > -1) {
                        startCountAnimation(item.getCommunityPoints(), holder);

                    } else {
                        holder.participantPoints.setVisibility(View.GONE);
                    }
                    break;
                default:
                    holder.participantPoints.setVisibility(View.VISIBLE);
                    // Negative regular points likewise hide the figure.
                    if (item.getPoints() < 0) {
                        holder.participantPoints.setVisibility(View.GONE);

                    } else {
                        startCountAnimation(item.getPoints(), holder);
                    }
                    break;
            }
        }
        if(capture){
            // setTextSize with a float sets the size in scaled pixels.
            holder.participantCountryName.setTextSize(16f);
            holder.participantPoints.setTextSize(16f);
        }

        realm.close();
        return convertView;
    }

    public void setCapture(boolean isCapture) {
        // No redraw is requested here, so the new value applies only as rows are next bound.
        this.capture = isCapture;
    }

    public void setOfficialResultActivated(boolean officialResultActivated) {
        this.officialResultActivated = officialResultActivated;
        // A redraw is requested at once, so visible rows switch to official points immediately.
        notifyDataSetChanged();

    }

    @Override
    public Point getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, so it belongs to the place in the ranking rather than to a
        // particular Point.
        return position;
    }
}
