/*
 * Binds participants into a draggable list, each row showing a flag, year, artist, song title,
 * optional artwork, an optional play/pause button and a drag handle. Artwork is cached on disk.
 * When the Realm ParticipantMedia record for the participant has the same thumbnail address as the
 * participant, the stored file is decoded. Otherwise Glide fetches a 150x150 bitmap, saveImage
 * writes it as a JPEG into the app's external files directory, and the record is created or
 * updated with the file path and thumbnail address. Play buttons share the AudioPlayer singleton,
 * and each tap rebinds every row so the icons match the player. The public allParticipantsTreated
 * flag hides or shows the drag handles on the next bind.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.ParticipantMedia;
import com.woxthebox.draglistview.DragItemAdapter;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import app.scoreboard.AudioPlayer;
import app.scoreboard.ImageLoader;
import app.scoreboard.UrlUtils;

public class PointsTopAdapter extends DragItemAdapter<Participant, PointsTopAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * Read only in onBindViewHolder, so a change reaches rows already on screen only after they
     * are rebound. When true, the drag handle is collapsed to zero width and hidden.
     */
    public boolean allParticipantsTreated;
    private ParticipantMedia participantMedia;


    /**
     * The Boolean argument is unboxed into the field, so passing null throws a
     * NullPointerException. The item list starts empty and is kept by DragItemAdapter.
     */
    public PointsTopAdapter(Context context , Boolean allParticipantsTreated) {
        this.mContext = context;
        this.allParticipantsTreated = allParticipantsTreated;
        mItemList = new ArrayList<>();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to storeDir/name and returns its absolute path. It
     * returns null when storeDir is null, cannot be created (mkdir creates only one level),
     * compression reports failure, or the write throws. A file with the same name is overwritten.
     */
    private String saveImage(Bitmap finalBitmap, File storeDir, String name) {

        if (storeDir == null) {
            Log.e("PointsTopAdapter", "Storage directory is null, cannot save image");
            return null;
        }

        boolean success = true;
        if (!storeDir.exists()) {
            success = storeDir.mkdir();
        }

        String savedPath = null;
        if (success){

            File file = new File (storeDir, name);
            savedPath = file.getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // savedPath was filled in before the write, so it is cleared here to make a failed
                // compression look to the caller the same as an exception.
                if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    savedPath = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                savedPath = null;
            }
        }
        return savedPath;
    }

    public List<Participant> getItems() {
        return this.getItemList();
    }

    @Override
    public long getUniqueItemId(int position) {
        try {
            return  this.getItemList().get(position) != null ? this.getItemList().get(position).hashCode() : 0;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.points_top_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base class bind runs before the row content is set.
        super.onBindViewHolder(holder, position);
        Participant participant = getItemList().get(position);

        /*
         * Handles countries flags
         */
        ImageLoader.loadImage(mContext, holder.participantCountryFlag, participant.getCountryNameEn(), false);

        /*
         * Sets participant label data (artist, song name, played year)
         */
        holder.participantYear.setText(participant.getYear());
        holder.participantArtist.setText(participant.getArtist());
        holder.participantSongName.setText(participant.getSongTitle());

        /*
         * Setup participant media
         */
        holder.participantId = participant.getIdParticipant();
        // holder.participantId, set just above, records which participant this row now shows. The
        // asynchronous artwork callback checks it, because the holder may be recycled for another
        // participant before the download finishes.
        if (!TextUtils.isEmpty(participant.getMediaThumbnail())) {
            // Artwork
            holder.artwork.setVisibility(View.VISIBLE);
            // A cached record counts only when its stored thumbnail address equals the
            // participant's current one, so a changed address forces a fresh download and
            // overwrites the record.
            Realm realm = Realm.getDefaultInstance();
            ParticipantMedia participantMedia = realm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();

            if (participantMedia != null && participantMedia.getMediaThumbnail() != null && participantMedia.getMediaThumbnail().equals(participant.getMediaThumbnail())) {
                // Media thumbnail already saved
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                // decoded, which leaves the artwork view empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(participantMedia.getMedia(), options);
                holder.artwork.setImageBitmap(myBitmap);
            } else {

                // The file name is the last path segment of the thumbnail address, e.g.
                // "img/thumbs/abc.jpg" gives "abc.jpg".
                final String[] tokens = participant.getMediaThumbnail().split("/");
                final String filename = tokens[tokens.length - 1];

                // getExternalFilesDir can return null when external storage is unavailable;
                // saveImage then returns null and no record is written, but the bitmap is still
                // shown.
                final File storageDir = mContext.getExternalFilesDir(null);

                final String encode = UrlUtils.encodeUtf8(participant.getMediaThumbnail());
                // The 150x150 target asks Glide for a bitmap of that size. onResourceReady runs
                // after this bind has returned.
                Glide.with(mContext)
                        .asBitmap()
                        .load(ImageLoader.resolveSource(mContext, encode))
                        .into(new SimpleTarget<Bitmap>(150, 150) {
                            @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                String pathFile = saveImage(resource, storageDir, filename);
                                if(pathFile != null){
                                    // Save the stored image path into the realm media object
                                    Realm mediaRealm = Realm.getDefaultInstance();
                                    ParticipantMedia participantMedia = mediaRealm.where(ParticipantMedia.class).equalTo("idParticipant",participant.getIdParticipant()).findFirst();
                                    // Both branches store the file path and the thumbnail address,
                                    // so the next bind of this participant takes the cached-file
                                    // path. The effectively final copies exist only so the
                                    // transaction lambdas can capture them.
                                    if(participantMedia == null){
                                        participantMedia = new ParticipantMedia();
                                        participantMedia.setIdParticipant(participant.getIdParticipant());
                                        ParticipantMedia newParticipantMedia = participantMedia;
                                        mediaRealm.executeTransaction(realm -> {
                                            newParticipantMedia.setMedia(pathFile);
                                            newParticipantMedia.setMediaThumbnail(participant.getMediaThumbnail());
                                            realm.insertOrUpdate(newParticipantMedia);
                                        });
                                    }else {
                                        ParticipantMedia storedParticipantMedia = participantMedia;
                                        mediaRealm.executeTransaction(realm -> {
                                            storedParticipantMedia.setMedia(pathFile);
                                            storedParticipantMedia.setMediaThumbnail(participant.getMediaThumbnail());
                                            realm.insertOrUpdate(storedParticipantMedia);
                                        });
                                    }
                                    mediaRealm.close();
                                }
                                // The bitmap is applied only if the holder still shows this
                                // participant, so a recycled row never gets another participant's
                                // artwork.
                                if (participant.getIdParticipant().equals(holder.participantId)) {
                                    holder.artwork.setImageBitmap(resource);
                                }
                            }
                        });
            }
            realm.close();
        } else {
            holder.artwork.setVisibility(View.GONE);
        }

        /*
         * Setup music player
         */
        if (!TextUtils.isEmpty(participant.getMedia())) {
            holder.buttonPlayPause.setVisibility(View.VISIBLE);
            // Only spaces are escaped before the media name is put into the song_url format, e.g.
            // "my song.mp3" becomes "my%20song.mp3".
            String songUrl = mContext.getString(R.string.song_url, participant.getMedia().replace(" ", "%20"));
            holder.buttonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After toggling, notifyDataSetChanged rebinds every row, so the icon logic
                    // below runs again and any previously playing row shows play.
                    AudioPlayer.getInstance().togglePlayback(mContext, Uri.parse(songUrl), holder.buttonPlayPause);
                    notifyDataSetChanged();
                }
            });

            // A row shows pause only when its URI is the player's current URI and the player is
            // playing; every other case sets play, so recycled rows never keep a stale icon.
            final Uri currentUri = Uri.parse(songUrl);
            if (currentUri.equals(AudioPlayer.getInstance().getCurrentUri())) {
                if (AudioPlayer.getInstance().getMediaPlayer().isPlaying()) {
                    holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_pause));
                } else {
                    holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_play));
                }
            } else {
                holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_play));
            }
        } else {
            holder.buttonPlayPause.setVisibility(View.GONE);
        }

        /*
         * Setup frame background
         */
        holder.backgroundFrame.setActivated(participant.isMoved());
        holder.participantSongName.setActivated(participant.isMoved());

        /*
         * Setup dragListView
         */
        ViewGroup.LayoutParams layoutParams = holder.moveLayout.getLayoutParams();

        // Both branches set the width and the visibility, because a recycled row keeps whatever
        // the previous bind left.
        if (allParticipantsTreated) {
            layoutParams.width = 0;
            holder.moveLayout.setLayoutParams(layoutParams);
            holder.moveLayout.setVisibility(View.GONE);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.moveLayout.setLayoutParams(layoutParams);
            holder.moveLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing R.id.rootView and true to the DragItemAdapter.ViewHolder constructor makes the whole
     * row the drag handle, with dragging started by a long press.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        ImageView participantCountryFlag;
        TextView participantYear;
        TextView participantArtist;
        TextView participantSongName;
        ImageView artwork;
        ImageView buttonPlayPause;
        TextView points;
        FrameLayout backgroundFrame;
        LinearLayout moveLayout;
        View backgroundGrey;
        /**
         * Set on each bind and read by the artwork download callback to detect recycling.
         */
        String participantId;

        public ViewHolder(final View itemView) {
            super(itemView, R.id.rootView, true);
            participantCountryFlag = itemView.findViewById(R.id.participantCountryFlag);
            participantYear = itemView.findViewById(R.id.participantYear);
            participantArtist = itemView.findViewById(R.id.participantArtist);
            participantSongName = itemView.findViewById(R.id.participantSongName);
            artwork = itemView.findViewById(R.id.artwork);
            buttonPlayPause = itemView.findViewById(R.id.buttonPlayPause);
            points = itemView.findViewById(2131362191);
            backgroundFrame = itemView.findViewById(R.id.backgroundFrame);
            moveLayout = itemView.findViewById(R.id.moveLayout);
            backgroundGrey = itemView.findViewById(R.id.backgroundGrey);


        }

        @Override
        public void onItemClicked(View view) {

        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }
    }
}
