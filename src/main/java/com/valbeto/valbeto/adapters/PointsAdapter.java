/*
 * Binds each Point in a drag-and-drop list to a row showing the participant it refers to, looked
 * up in the default Realm by participant id on every bind. Thumbnails are downloaded once with
 * Glide, written to the app's external files directory, and their path and source URL stored in a
 * ParticipantMedia record so later binds decode the local file instead. Rows also drive audio
 * playback through the shared AudioPlayer and toggle bookmarks through ApiManager, editing the
 * shared bookmarks list. The state read during binding is the treated flag, the tutorial step and
 * the bookmarks list. Setting the tutorial step redraws every row; setting the bookmarks list does
 * not.
 */
package com.valbeto.valbeto.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.ShowActivity;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.ParticipantMedia;
import com.valbeto.valbeto.models.showWS.Point;
import com.valbeto.valbeto.requests.ApiCallback;
import com.woxthebox.draglistview.DragItemAdapter;

import app.scoreboard.AudioPlayer;
import app.scoreboard.ImageLoader;
import app.scoreboard.UrlUtils;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

/**
 * The context passed in is cast to ShowActivity and BaseActivity when rows are swiped or
 * bookmarked, so it must be an instance of both or those casts throw ClassCastException.
 */
public class PointsAdapter extends DragItemAdapter<Point, PointsAdapter.ViewHolder> {

    /**
     * Passes R.id.moveDrawer as the drag handle id and true so the library starts a drag on long
     * press.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {

        ImageView participantCountryFlag;
        TextView participantPosition;
        TextView participantCountryName;
        TextView participantArtist;
        TextView participantSongName;
        ImageView artwork;
        ImageView buttonPlayPause;
        TextView points;
        FrameLayout backgroundFrame;
        LinearLayout moveLayout;
        View backgroundGrey;
        LinearLayout bookmarkButton;
        ImageView bookmarkImage;
        SwipeRevealLayout swipeRevealLayout;
        /**
         * Records which participant the row currently shows, so an artwork download that finishes
         * after the holder is rebound can tell that the row has moved on.
         */
        String participantId;

        public ViewHolder(View itemView) {
            super(itemView, R.id.moveDrawer, true);

            participantCountryFlag = itemView.findViewById(R.id.participantCountryFlag);
            participantPosition = itemView.findViewById(R.id.participantPosition);
            participantCountryName = itemView.findViewById(R.id.participantCountryName);
            participantArtist = itemView.findViewById(R.id.participantArtist);
            participantSongName = itemView.findViewById(R.id.participantSongName);
            artwork = itemView.findViewById(R.id.artwork);
            buttonPlayPause = itemView.findViewById(R.id.buttonPlayPause);
            points = itemView.findViewById(R.id.points);
            backgroundFrame = itemView.findViewById(R.id.background);
            moveLayout = itemView.findViewById(R.id.moveDrag);
            backgroundGrey = itemView.findViewById(R.id.backgroundGrey);
            bookmarkButton = itemView.findViewById(R.id.bookmark);
            bookmarkImage = itemView.findViewById(R.id.bookmarkImage);
            swipeRevealLayout = itemView.findViewById(R.id.swipeRevealLayout);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click so it does not also fire as an ordinary
            // click.
            return true;
        }
    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final Show mShow;
    /**
     * Public so the owning screen can flip it; binding reads it to collapse or restore the drag
     * handle.
     */
    public boolean allParticipantsTreated;
    private boolean isNationalSelection;
    private boolean shouldDisplayOrder;
    /**
     * Zero means no tutorial; positive values select which rows binding greys out and which show
     * sample points.
     */
    private int currentTutoStep = 0;
    private List<Participant> bookmarks;
    private ParticipantMedia participantMedia;

    public PointsAdapter(Context context, Show show, Boolean allTreated, int currentTutoStep, List<Participant> bookmarks) {
        super();

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        allParticipantsTreated = allTreated;

        mShow = show;
        // Only a show flag equal to 1 counts; with a null show this stays false.
        isNationalSelection = mShow != null && mShow.getIsNationalSelection()==1;

        shouldDisplayOrder = false;
        if (mShow != null) {
            // Running order is hidden when the show id equals the year concatenated with the city,
            // and shown for any other id.
            shouldDisplayOrder = !mShow.getIdShow().equals(mShow.getYear()+mShow.getCity());
        }
        this.currentTutoStep = currentTutoStep;
        this.bookmarks = bookmarks;
        // Starts empty so getItems and binding see a list rather than null before any items are
        // supplied.
        mItemList = new ArrayList<>();
    }

    /**
     * Returns the absolute path of the written JPEG, or null when the directory is null, mkdir
     * fails, compress returns false or writing throws. mkdir creates only the last directory
     * level, so a missing parent makes it fail. An existing file with the same name is
     * overwritten.
     */
    private String saveImage(Bitmap finalBitmap, File storageDir, String imageFileName) {
        // If storageDir is null, return null early
        if (storageDir == null) {
            Log.e("PointsAdapter", "Storage directory is null, cannot save image");
            return null;
        }

        boolean success = true;
        if (!storageDir.exists()) {
            success = storageDir.mkdir();
        }
        String fullPath = null;
        if (success) {
            File imageFile = new File(storageDir, imageFileName);
            fullPath = imageFile.getAbsolutePath();
            try (OutputStream fOut = new FileOutputStream(imageFile)) {
                if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                    fullPath = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                fullPath = null;
            }
        }

        return fullPath;
    }
    /**
     * Returns the adapter's own list, so changes made by the caller alter the rows the adapter
     * shows.
     */
    public List<Point> getItems(){
        return mItemList;
    }

    @Override
    public long getUniqueItemId(int position) {
        try {
            // The id is the item's hashCode, 0 for a null item, and -1 if computing it throws
            // IllegalStateException.
            return mItemList.get(position)!=null?mItemList.get(position).hashCode():0;
        } catch (IllegalStateException e){
            return -1;
        }
    }

    /**
     * Does not notify, so rows pick up the new list only when they are next bound.
     */
    public void setBookmarks(List<Participant> bookmarks) {
        this.bookmarks = bookmarks;
    }
    public void setCurrentIntroStep(int step){
        this.currentTutoStep = step;
        // Every row is redrawn because greying and sample points depend on each row's position
        // relative to the step.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(
                parent.getContext()).inflate(
                R.layout.item_point, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Runs the base class binding before any row content is set.
        super.onBindViewHolder(holder, position);

        final Point point = mItemList.get(position);
        // A point whose Realm object is no longer valid leaves the row exactly as it was last
        // bound.
        if (!point.isValid()) return;

        final Participant participant = Realm.getDefaultInstance().where(Participant.class).equalTo("idParticipant", point.getParticipantId()).findFirst();

        // There is no else branch; the flag is fixed for the adapter's lifetime, so all rows get
        // the same treatment.
        if (isNationalSelection) {
            holder.participantCountryName.setVisibility(View.GONE);
            holder.participantArtist.setTextSize(18);
            holder.participantSongName.setTextSize(15);
        }
        // Recycled holders may still be swiped open; closing without animation resets them before
        // new content appears.
        holder.swipeRevealLayout.close(false);

        // Load flag
        ImageLoader.loadImage(mContext, holder.participantCountryFlag, participant.getCountryNameEn(), false);

        // Load country name
        holder.participantCountryName.setText(participant.getCountryNameEn().toUpperCase());

        // Load artist name
        holder.participantArtist.setText(participant.getArtist());

        // Load song name
        holder.participantSongName.setText(participant.getSongTitle());


        // Display position
        if (shouldDisplayOrder) {
            final int ord = participant.getShowOrder();

            holder.participantPosition.setVisibility(View.VISIBLE);
            // Values under 10 get a leading zero, so 7 shows "07". Values from 10 to 98 print as
            // is, so 42 shows "42".
            if (ord < 10) {
                holder.participantPosition.setText(String.format("0%d", ord));
            } else if (ord >= 99) {
                // From 99 upward a code replaces the number: 100, 101 and 102 map to their own
                // labels; 99 and anything above 102 fall through to "NQ".
                if (ord == 100) {
                    holder.participantPosition.setText("DQ");
                } else if (ord == 101) {
                    holder.participantPosition.setText("WD");
                } else if (ord == 102) {
                    holder.participantPosition.setText("NC");
                } else {
                    holder.participantPosition.setText("NQ");
                }
            } else {
                holder.participantPosition.setText(String.format("%d", ord));
            }
        }
        else{

            holder.participantPosition.setVisibility(View.GONE);
        }



        // Thumbnail artwork stuff
        holder.participantId = participant.getIdParticipant();

        if (!TextUtils.isEmpty(participant.getMediaThumbnail())) {

            holder.artwork.setVisibility(View.VISIBLE);

            Realm realm = Realm.getDefaultInstance();
            ParticipantMedia participantMedia = realm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();

            // Reuses the stored file only if its recorded thumbnail URL matches the participant's
            // current one; a changed URL triggers a fresh download.
            if (participantMedia != null && participantMedia.getMediaThumbnail() != null && participantMedia.getMediaThumbnail().equals(participant.getMediaThumbnail())) {
                // The artwork has already been downloaded. Reload it from local storage

                BitmapFactory.Options options = new BitmapFactory.Options();
                // decodeFile returns null when the file cannot be read, which leaves the ImageView
                // with no image.
                Bitmap bitmap = BitmapFactory.decodeFile(participantMedia.getMedia(), options);
                holder.artwork.setImageBitmap(bitmap);

            } else {

                // The local file is named after the last path segment of the URL, so
                // ".../covers/a.jpg" is saved as "a.jpg".
                final String[] urlParts = participant.getMediaThumbnail().split("/");
                final String filename = urlParts[urlParts.length - 1];
                // getExternalFilesDir can return null when shared storage is unavailable;
                // saveImage then returns null and nothing is recorded.
                final File dir = mContext.getExternalFilesDir(null);

                // The URL is UTF-8 encoded and resolved by ImageLoader, then Glide delivers a
                // bitmap sized for a 150 by 150 target.
                com.bumptech.glide.Glide.with(mContext)
                        .asBitmap()
                        .load(ImageLoader.resolveSource(mContext, UrlUtils.encodeUtf8(participant.getMediaThumbnail())))
                        .into(new SimpleTarget<Bitmap>(150, 150){

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition transition) {

                                // Runs once per completed download, so the file is rewritten each
                                // time a stale or missing record forces a reload.
                                final String saveImagePath = saveImage(bitmap, dir, filename);

                                if (saveImagePath != null) {
                                    Realm mediaRealm = Realm.getDefaultInstance();
                                    ParticipantMedia myParticipantMedia = mediaRealm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();
                                    // Creates a record when none exists for this participant,
                                    // otherwise updates the existing one, both inside a
                                    // transaction, so the next bind finds the matching URL and
                                    // decodes locally.
                                    if (myParticipantMedia == null) {
                                        final ParticipantMedia media = new ParticipantMedia();
                                        media.setIdParticipant(participant.getIdParticipant());
                                        mediaRealm.executeTransaction(realm -> {
                                            media.setMedia(saveImagePath);
                                            media.setMediaThumbnail(participant.getMediaThumbnail());
                                            realm.insertOrUpdate(media);
                                        });
                                    } else {
                                        mediaRealm.executeTransaction(realm -> {
                                            myParticipantMedia.setMedia(saveImagePath);
                                            myParticipantMedia.setMediaThumbnail(participant.getMediaThumbnail());
                                            realm.insertOrUpdate(myParticipantMedia);
                                        });
                                    }
                                    mediaRealm.close();
                                }
                                // Without this check a recycled row now showing another
                                // participant would briefly get this participant's artwork.
                                if (participant.getIdParticipant().equals(holder.participantId)) {
                                    holder.artwork.setImageBitmap(bitmap);
                                }
                            }

                        });

            }
            // The cached record was already read above, so closing this Realm instance does not
            // affect the decoding just done.
            realm.close();

        } else {
            holder.artwork.setVisibility(View.GONE);
        }

        // Song playback
        if (!TextUtils.isEmpty(participant.getMedia())) {

            holder.buttonPlayPause.setVisibility(View.VISIBLE);

            // Spaces in the media name are replaced with %20 before it is formatted into the song
            // URL string resource.
            final String songUrl = mContext.getString(R.string.song_url, participant.getMedia().replace(" ", "%20"));

            holder.buttonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioPlayer.getInstance().togglePlayback(mContext, Uri.parse(songUrl), holder.buttonPlayPause);
                    // Redraws all rows so every other play button goes back to the play icon after
                    // playback switches.
                    notifyDataSetChanged();
                }
            });

            // A row shows pause only when its own URL is the player's current URI and the player
            // is playing; every other case shows play.
            if (Uri.parse(songUrl).equals(AudioPlayer.getInstance().getCurrentUri())) {
                if (AudioPlayer.getInstance().getMediaPlayer().isPlaying())
                    holder.buttonPlayPause.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mContext, R.drawable.ic_pause_button));
                else
                    holder.buttonPlayPause.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mContext, R.drawable.ic_play_button));
            } else {
                holder.buttonPlayPause.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(mContext, R.drawable.ic_play_button));
            }

        } else {
            holder.buttonPlayPause.setVisibility(View.GONE);
        }

        // Negative points, such as -1, hide the count; zero and above are shown truncated to an
        // int.
        if (point.getPoints() > -1) {
            holder.points.setVisibility(View.VISIBLE);
            holder.points.setText(String.format(Locale.getDefault(), "%d", (int) point.getPoints()));
        } else {
            holder.points.setVisibility(View.GONE);
        }

        // The activated state marks participants flagged as moved; the tutorial branch below may
        // force it on.
        holder.backgroundFrame.setActivated(participant.isMoved());
        holder.participantSongName.setActivated(participant.isMoved());

        // Hide the item drawer once all participants are treated
        ViewGroup.LayoutParams layoutParams = holder.moveLayout.getLayoutParams();
        // Width 0 plus GONE removes the handle entirely; the else branch restores WRAP_CONTENT
        // because a recycled holder may have been collapsed.
        if (allParticipantsTreated) {
            layoutParams.width = 0;
            holder.moveLayout.setLayoutParams(layoutParams);
            holder.moveLayout.setVisibility(View.GONE);
        } else {
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            holder.moveLayout.setLayoutParams(layoutParams);
            holder.moveLayout.setVisibility(View.VISIBLE);
        }

        // The grey overlay is optional in the layout, so all greying and tutorial handling is
        // skipped when it is absent.
        if (holder.backgroundGrey != null) {

            // Participants with a show order of 99 or more are always dimmed with a
            // half-transparent grey, whatever the tutorial step.
            if (participant.getShowOrder() >= 99) {
                holder.backgroundGrey.setVisibility(View.VISIBLE);
                holder.backgroundGrey.setBackgroundColor(mContext.getResources().getColor(R.color.disabledGray));
                holder.backgroundGrey.setAlpha(0.5f);

            } else if (currentTutoStep > 0 && (currentTutoStep < 2 || currentTutoStep > 3 || (currentTutoStep == 2 && position > 0) || (currentTutoStep == 3 && position > 1))) {

                // With steps traced: step 1 greys every row, step 2 every row except position 0,
                // step 3 every row except positions 0 and 1, step 4 and above every row; step 0
                // greys none.
                holder.backgroundGrey.setVisibility(View.VISIBLE);

            } else {

                //Point config for learn vote
                holder.backgroundGrey.setVisibility(View.GONE);

                // Only reachable in steps 2 and 3, where the top row shows a sample 12 and, in
                // step 3, the second row a sample 10, both drawn as activated.
                if (currentTutoStep > 0 && (position == 0 || position == 1)) {

                    if (position == 0) {
                        holder.points.setText("12");
                    } else {
                        holder.points.setText("10");
                    }
                    holder.points.setVisibility(View.VISIBLE);
                    holder.backgroundFrame.setActivated(true);
                    holder.participantSongName.setActivated(true);
                }
            }

        }

        // Bookmarks
        if (bookmarks != null && bookmarks.contains(participant)) {
            holder.bookmarkImage.setImageDrawable(mContext.getDrawable(R.drawable.ic_bookmark_green));
        }
        else{
            holder.bookmarkImage.setImageDrawable(mContext.getDrawable(R.drawable.ic_bookmark_border_green));
        }

        // While a row is swiped open, paging in the ShowActivity's ViewPager is switched off so
        // horizontal swipes stay with the row; closing switches it back on.
        holder.swipeRevealLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                ((ShowActivity) mContext).getViewPager().setUserInputEnabled(false);

            }

            @Override
            public void onClosed(SwipeRevealLayout view) {
                ((ShowActivity) mContext).getViewPager().setUserInputEnabled(true);
            }
        });

        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bookmarks list the button does nothing.
                if (bookmarks == null) return;

                // The local list and icon change before the server call returns; the row closes
                // with animation only when the response reports OK.
                if(bookmarks.contains(participant)){
                    // remove bookmark
                    bookmarks.remove(participant);
                    holder.bookmarkImage.setImageDrawable(mContext.getDrawable(R.drawable.ic_bookmark_border_green));

                    ApiManager.getInstance().deleteBookmark(participant.getIdParticipant(), new ApiCallback<GenericResponse>((BaseActivity)mContext) {
                        @Override
                        public void onResponseHTTP(GenericResponse response) {
                            if(response.isOK()){
                                holder.swipeRevealLayout.close(true);
                            }
                        }
                    });

                } else {
                    // add bookmarks
                    if(bookmarks.size() >= 200) {
                        ((BaseActivity)mContext).showMessage(mContext.getString(R.string.max_bookmarks_reached));
                        return;
                    }
                    // Reached only with fewer than 200 bookmarks; at 200 the limit message is
                    // shown and nothing is added or sent.
                    bookmarks.add(participant);
                    holder.bookmarkImage.setImageDrawable(mContext.getDrawable(R.drawable.ic_bookmark_green));

                    ApiManager.getInstance().addBookmark(participant.getIdParticipant(), new ApiCallback<GenericResponse>((BaseActivity)mContext) {
                        @Override
                        public void onResponseHTTP(GenericResponse response) {
                            if(response.isOK()){
                                holder.swipeRevealLayout.close(true);
                            }
                        }
                    });
                }
            }
        });
    }
}
