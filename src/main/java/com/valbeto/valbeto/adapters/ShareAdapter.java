/*
 * Renders a ranked list of Point rows, each showing the rank number, a flag and optionally a
 * country label for the participant that scored it. getView recycles rows through ViewHolder and
 * styles them by rank: gold, silver and bronze tiles for 1–3, light blue for 4–10, and regular
 * tiles with dark blue text beyond that. It then looks the participant up by id in the default
 * Realm to fill the flag and label. The size of the points list given to the constructor, not the
 * adapter's own items, decides how much of the label is shown.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.nhaarman.listviewanimations.ArrayAdapter;

import app.scoreboard.ImageLoader;

import io.realm.Realm;

import java.util.Collection;
import java.util.List;

public class ShareAdapter extends ArrayAdapter<Point> {
	private static final String TAG = "ShareAdapter";
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Only the size of this caller-supplied list is read, to choose between full country names,
	 * short tags or no label.
	 */
	private List<Point> points;
	private Show show;

	public ShareAdapter(Context context, Show show, List<Point> points) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.show = show;
		this.points = points;
	}

	@Override
	public boolean addAll(Collection<? extends Point> collection) {
		return super.addAll(collection);
	}

	public Point getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so a row's id changes whenever rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		final Point point = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		final ViewHolder holder;
		// A new row is inflated and its child views are cached in a ViewHolder stored as the
		// view's tag. Recycled rows reuse that holder, so every property below must be set on each
		// call or it carries over from the previous row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.point_layout, parent, false);
			holder.backgroundCoverView = convertView.findViewById(R.id.background);
			holder.participantPosition = (TextView) convertView.findViewById(R.id.participantPosition);
			holder.participantCountryFlag = (ImageView) convertView.findViewById(R.id.ivParticipantCountryFlag);
			holder.participantCountryName = (TextView) convertView.findViewById(R.id.tvParticipantCountryName);
			convertView.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		holder.participantPosition.setText(String.format("%d", point.getPosition()));

		holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.white));

		// The background is chosen here first. Positions 4 to 10 fall to the regular tile in this
		// switch and are then overridden with the light blue tile in the chain below.
		switch (point.getPosition()) {
			case 1:
				holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.profile_numbers_gold));
				break;
			case 2:
				holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.profile_numbers_silver));
				break;
			case 3:
				holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.profile_numbers_bronze));
				break;
			default:
				holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.profile_numbers_regular));
				break;
		}

		if (point.getPosition() == 1) {
			holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		else if (point.getPosition() == 2) {
			holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		else if (point.getPosition() == 3) {
			holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.white));
			holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		else if (point.getPosition() > 3 && point.getPosition() < 11) {
			holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.light_blue));
			holder.backgroundCoverView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.profile_numbers_light_blue));
			holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.light_blue));
		}
		else if (point.getPosition() > 10) {
			holder.participantPosition.setTextColor(mContext.getResources().getColor(R.color.dark_blue));
			holder.participantCountryName.setTextColor(mContext.getResources().getColor(R.color.dark_blue));
		}

		// The label starts hidden and is made visible again only when the participant is found and
		// the list is short enough.
		holder.participantCountryName.setVisibility(View.GONE);
		// A Realm instance is opened for each row and closed after binding, so the participant
		// object must not be used after realm.close().
		final Realm realm = Realm.getDefaultInstance();
		final Participant participant;

		participant = realm.where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();

		// Rows whose participant id has no match in Realm collapse entirely instead of showing a
		// bare position.
		if (participant != null) {
			holder.backgroundCoverView.setVisibility(View.VISIBLE);
			holder.participantPosition.setVisibility(View.VISIBLE);
			holder.participantCountryFlag.setVisibility(View.VISIBLE);
			// Hide country name when too many participants
			if (points.size() <= 30) {
				holder.participantCountryName.setVisibility(View.VISIBLE);
				// The cut length shrinks to the tag's own length when the tag is shorter, so
				// substring never runs past the end. A tag "AB" gives lengthLimit 2 and shows
				// "AB"; "ABCD" shows "ABC".
				int lengthLimit = 3;
				if (participant.getEurotag() != null && participant.getEurotag().length() < 3)
					lengthLimit = participant.getEurotag().length();
				// Adjust country name when too many participants
				if (points.size() <= 20) {
					holder.participantCountryName.setText(participant.getCountryNameEn().toUpperCase());
				} else {
					holder.participantCountryName.setText(participant.getEurotag() == null ? "" : participant.getEurotag().substring(0, lengthLimit).toUpperCase());
				}
			}

			// The flag lookup keys on the English country name, the same value shown as the long
			// label.
			ImageLoader.loadImage(mContext, holder.participantCountryFlag, participant.getCountryNameEn(), false);
		} else {
			holder.backgroundCoverView.setVisibility(View.GONE);
			holder.participantPosition.setVisibility(View.GONE);
			holder.participantCountryFlag.setVisibility(View.GONE);
			holder.participantCountryName.setVisibility(View.GONE);
		}
		realm.close();

		return convertView;
	}

	public class ViewHolder {
		TextView participantPosition;

		ImageView participantCountryFlag;
		TextView participantCountryName;
		View backgroundCoverView;
	}
}
