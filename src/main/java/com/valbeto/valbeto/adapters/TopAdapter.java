/*
 * Shows two sections in one RecyclerView: a header and the user's own tops, then a second header
 * and the predefined other tops. Positions map to three view types, and the bind code turns each
 * position back into a list index. Own-top rows swipe to reveal edit and delete actions, managed
 * by one ViewBinderHelper keyed by top id, and clicks are passed to the OnTopActionListener with
 * that list index. Rows of either kind get a highlighted background when CacheManager marks "top-"
 * plus the top's name as treated.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.top.MyTop;

import java.util.HashMap;
import java.util.List;

import com.valbeto.valbeto.listeners.OnTopActionListener;

public class TopAdapter extends RecyclerView.Adapter<TopAdapter.ViewHolder> {
	/**
	 * Keyed by each MyTop id, so swipe state follows the top rather than the recycled view.
	 */
	private final ViewBinderHelper viewBinderHelperTop = new ViewBinderHelper();
	public List<MyTop> myTops;
	public List<HashMap<String, String>> otherTops;
	public TopAdapter mAdapter;
	public int nbUsers = 0;
	private final Context mContext;
	private final OnTopActionListener listener;
	private final LayoutInflater mInflater;

	public TopAdapter(Context context, List<MyTop> myTops, List<HashMap<String, String>> otherTops, OnTopActionListener listener) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.myTops = myTops;
		this.otherTops = otherTops;
		this.listener = listener;
		this.mAdapter = this;

		// Opening one row's actions closes any other open row.
		viewBinderHelperTop.setOpenOnlyOne(true);
	}

	@Override
	public int getItemCount() {
		// The count is one header, the own tops, a second header and four other-top rows. With 2
		// own tops: position 0 is a header, 1–2 are own tops, 3 is a header, and 4–7 are other
		// tops. Only the first four entries of otherTops are reachable.
		return myTops.size() + 6;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Example with 2 own tops: position 3 gives 3 − 1 == 2, the second header. With no own
		// tops, positions 0 and 1 are both headers.
		if (position == 0 ||
				(position - 1) == myTops.size()) {
			return 0; // Header View
		} else if ((position - 1) < myTops.size()) {
			return 1; // MyTopViewHolder
		} else {
			return 2; // TopViewHolder
		}
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		int viewType = getItemViewType(position);

		if (viewType == 0) {
			String headerTitle = mContext.getString(R.string.my_top);

			// Position 0 is always the first header; any later header is the second.
			if (position > 0) {
				headerTitle = mContext.getString(R.string.other_tops);
			}

			HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
			holder.sectionTextView.setText(headerTitle.toString().toUpperCase());
		} else if (viewType == 1) {
			MyTopViewHolder holder = (MyTopViewHolder) viewHolder;

			// Show top name
			final MyTop myTop = myTops.get(position - 1);
			if (holder.topName != null && myTop != null)
				holder.topName.setText(myTop.getName());

			// Show participant count
			if (holder.topParticipants != null && myTop != null && myTop.getParticipants() != null)
				holder.topParticipants.setText(String.valueOf(myTop.getParticipants().size()));

			holder.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is captured at bind time, and the listener receives the
					// matching index into myTops.
					listener.onTopAt(position - 1);
				}
			});

			holder.editTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The swipe layout is closed before acting, so it does not stay open on a row
					// that may be edited or removed.
					viewBinderHelperTop.closeLayout(myTop.getId());
					listener.onEditTopAt(position - 1);
				}
			});

			holder.deleteTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewBinderHelperTop.closeLayout(myTop.getId());
					listener.deleteTopAt(position - 1);
				}
			});

			viewBinderHelperTop.bind(holder.swipeRevealLayout, myTop.getId());

			//// Check to see if top has been treated
			String showId = String.format("top-%s", myTop.getName());

			boolean isTreated = CacheManager.getInstance().isShowTreated(showId);

			holder.bgDrawable.setBackgroundDrawable(isTreated ? mContext.getResources().getDrawable(R.drawable.profile_background_highlighted) : mContext.getResources().getDrawable(R.drawable.profile_background));
		} else if (viewType == 2) {
			// With an empty list, the other-top rows stay as inflated, with no text, image or
			// click handler.
			if (otherTops.size() > 0) {
				TopViewHolder holder = (TopViewHolder) viewHolder;

				// Show top name
				HashMap<String, String> top = otherTops.get(position - myTops.size() - 2);

				if (holder.topName != null && top.get("name") != null)
					holder.topName.setText(top.get("name"));

				// Show description
				if (holder.topDescription != null && top.get("description") != null)
					holder.topDescription.setText(top.get("description"));

				// Show avatar
				if (holder.avatar != null) {
					// The "image" value holds a drawable resource id as a decimal string; a null
					// or non-numeric value makes parseInt throw.
					holder.avatar.setImageResource(Integer.parseInt(top.get("image")));
				}

				holder.item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onOtherTopAt(position - myTops.size() - 2);
					}
				});

				//// Check to see if world top has been treated
				String showId = String.format("top-%s", top.get("name"));

				boolean isTreated = CacheManager.getInstance().isShowTreated(showId);

				holder.bgDrawable.setBackgroundDrawable(isTreated ? mContext.getResources().getDrawable(R.drawable.profile_background_highlighted) : mContext.getResources().getDrawable(R.drawable.profile_background));
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		View view = getInflatedLayoutForType(viewType);
		return getHolder(view, viewType);
	}

	/**
	 * View types must match getItemViewType: 0 is a header, 1 is an own top, and anything else is
	 * an other top.
	 */
	private ViewHolder getHolder(View v, int viewType) {
		if (viewType == 0)
			return new HeaderViewHolder(v);
		else if (viewType == 1)
			return new MyTopViewHolder(v);
		else
			return new TopViewHolder(v);
	}

	private View getInflatedLayoutForType(int viewType) {
		if (viewType == 0)
			return mInflater.inflate(R.layout.header_tops, null);
		else if (viewType == 1)
			return mInflater.inflate(R.layout.toptab_item, null);
		else
			return mInflater.inflate(R.layout.worldtop_item, null);
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Each subclass passes the view type it was created for.
		 */
		int type;

		public ViewHolder(View itemView, int type) {
			super(itemView);

			this.type = type;
		}
	}

	class HeaderViewHolder extends ViewHolder {
		TextView sectionTextView;

		public HeaderViewHolder(View view) {
			super(view, 0);
			this.sectionTextView = (TextView) view.findViewById(R.id.header_text);
		}
	}

	public class MyTopViewHolder extends ViewHolder {
		FrameLayout bgDrawable;
		FrameLayout item;
		TextView topName;
		private TextView topParticipants;
		LinearLayout editTop;
		LinearLayout deleteTop;
		SwipeRevealLayout swipeRevealLayout;

		public MyTopViewHolder(final View view) {
			super(view, 1);

			this.bgDrawable = (FrameLayout) view.findViewById(R.id.background);
			this.item = (FrameLayout) view.findViewById(R.id.item);
			this.topName = (TextView) view.findViewById(R.id.show_name);
			this.topParticipants = (TextView) view.findViewById(R.id.show_participants);
			this.editTop = (LinearLayout) view.findViewById(R.id.delete_layout_toptab_edit);
			this.deleteTop = (LinearLayout) view.findViewById(R.id.delete_layout_toptab_delete);
			this.swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
		}
	}

	public class TopViewHolder extends ViewHolder {
		FrameLayout bgDrawable;
		RelativeLayout item;
		TextView topName;
		TextView topDescription;
		ImageView avatar;

		public TopViewHolder(View view) {
			super(view, 2);

			this.bgDrawable = (FrameLayout) view.findViewById(R.id.background);
			this.item = (RelativeLayout) view.findViewById(R.id.item);
			this.topName = (TextView) view.findViewById(R.id.topEuro_name);
			this.topDescription = (TextView) view.findViewById(R.id.topEuro_description);
			this.avatar = (ImageView) view.findViewById(R.id.ivTopEuroAvatar);
		}
	}
}
