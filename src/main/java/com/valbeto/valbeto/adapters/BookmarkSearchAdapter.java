/*
 * Shows bookmark search results as list rows with a flag, artist, song title, year, artwork and a
 * play button, and reports a tapped row's position to the OnBookmarkSearchActionListener. getView
 * binds rows through a ViewHolder kept in the view tag. Artwork is read from a local file recorded
 * in Realm when the recorded thumbnail URL matches; otherwise Glide fetches it, saveImage stores
 * it in the external files directory and the Realm record is inserted or updated for later binds.
 * The play button drives the shared AudioPlayer singleton and redraws the list so each row's icon
 * matches the player.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.ParticipantMedia;
import com.nhaarman.listviewanimations.ArrayAdapter;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.scoreboard.AudioPlayer;
import app.scoreboard.ImageLoader;
import app.scoreboard.UrlUtils;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import com.valbeto.valbeto.listeners.OnBookmarkSearchActionListener;

public class BookmarkSearchAdapter extends ArrayAdapter<Participant> {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Notified with the bound position when a row's foreground is tapped.
     */
    private final OnBookmarkSearchActionListener listener;

    public BookmarkSearchAdapter(Context context, OnBookmarkSearchActionListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public long getItemId(int i) {
        // Ids are the participant's hashCode, so with hasStableIds a row keeps its id when items
        // move in the list.
        return getItem(i).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Saves the bitmap as a quality-100 JPEG named filename inside directory and returns its
     * absolute path; it returns null if the directory is null, mkdir fails, compress returns false
     * or the write throws.
     */
    private String saveImage(Bitmap bitmap, File directory, String filename) {
        if (directory == null) {
            Log.e("BookmarkSearchAdapter", "Storage directory is null, cannot save image");
            return null;
        }
        boolean fileCreated = true;
        if (!directory.exists()) {
            // mkdir makes only the final directory, so a missing parent makes it return false and
            // skips the write.
            fileCreated = directory.mkdir();
        }
        String savedImagePath = null;
        if (fileCreated) {
            File imageFile = new File(directory, filename);
            // Assigned before writing so that each failure branch can clear it; a non-null result
            // means the file was written.
            savedImagePath = imageFile.getAbsolutePath();
            try (OutputStream fOutputStream = new FileOutputStream(imageFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream)) {
                    savedImagePath = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                savedImagePath = null;
            }
        }
        return savedImagePath;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Participant participant = getItem(position);
        final ViewHolder holder;
        // Without a recycled view the layout is inflated and its views found once and cached in
        // the tag; otherwise the cached holder is reused.
        if (view == null) {
            // Get new holder and inflate the view
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_bookmark_search, parent, false);
            holder.participantCountryFlag = (ImageView) view.findViewById(R.id.item_participant_favorite_country_flag);
            holder.participantArtist = (TextView) view.findViewById(R.id.item_participant_favorite_artist);
            holder.participantSongName = (TextView) view.findViewById(R.id.item_participant_favorite_song_title);
            holder.participantYear = (TextView) view.findViewById(R.id.item_participant_favorite_year);
            holder.artwork = (ImageView) view.findViewById(R.id.item_searched_participant_song_art);
            holder.buttonPlayPause = (ImageView) view.findViewById(R.id.fragment_mediaplayer_button_play);
            holder.backgroundFrame = view.findViewById(R.id.item_participant_swipe_background);
            holder.itemView = view.findViewById(R.id.item_bookmark_search_foreground);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Bind data to view
        ImageLoader.loadImage(mContext, holder.participantCountryFlag, participant.getCountryNameEn(), false);
        holder.participantArtist.setText(participant.getArtist());
        holder.participantSongName.setText(participant.getSongTitle());
        holder.participantYear.setText(participant.getYear());
        // The bound participant id lets the download callback skip a row that was recycled for
        // another participant before the image arrived.
        holder.participantId = participant.getIdParticipant();

        // With no thumbnail URL the artwork view is hidden instead of loaded.
        if (!TextUtils.isEmpty(participant.getMediaThumbnail())) {
            holder.artwork.setVisibility(View.VISIBLE);
            Realm realm = Realm.getDefaultInstance();
            // At most one ParticipantMedia per participant id is looked up, carrying the saved
            // file path and the URL it came from.
            ParticipantMedia media = realm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();
            // The saved file is decoded only if it came from the same URL, so a new thumbnail URL
            // forces a new download.
            if (media != null && media.getMediaThumbnail() != null && media.getMediaThumbnail().equals(participant.getMediaThumbnail())) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(media.getMedia(), options);
                holder.artwork.setImageBitmap(bitmap);
            } else {
                String encodedUrl = UrlUtils.encodeUtf8(participant.getMediaThumbnail());
                String[] splitUrl = participant.getMediaThumbnail().split("/");
                // The saved file takes the URL's last segment as its name, e.g.
                // "img/2019/song.jpg" becomes "song.jpg".
                final String filename = splitUrl[splitUrl.length - 1];
                final File dir = mContext.getExternalFilesDir(null);
                // The bitmap is requested at 150 by 150; when ready it is saved, its path recorded
                // in Realm and it is shown if the row still belongs to this participant.
                Glide.with(mContext).asBitmap().load(ImageLoader.resolveSource(mContext, encodedUrl)).into(new SimpleTarget<Bitmap>(150, 150) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        String imagePath = saveImage(resource, dir, filename);
                        if (imagePath != null) {
                            // A fresh Realm instance is used because this callback may run after
                            // the bind's own instance has been closed.
                            Realm mediaRealm = Realm.getDefaultInstance();
                            ParticipantMedia realmParticipantMedia = mediaRealm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();
                            // A new record is built unmanaged and inserted; an existing managed
                            // record is changed inside the transaction, as Realm requires for
                            // managed objects.
                            if (realmParticipantMedia == null) {
                                final ParticipantMedia participantMedia = new ParticipantMedia();

                                participantMedia.setIdParticipant(participant.getIdParticipant());
                                mediaRealm.executeTransaction((realm) -> {
                                    participantMedia.setMedia(imagePath);
                                    participantMedia.setMediaThumbnail(participant.getMediaThumbnail());

                                    realm.insertOrUpdate(participantMedia);
                                });
                            } else {
                                mediaRealm.executeTransaction((realm) -> {
                                    realmParticipantMedia.setMedia(imagePath);
                                    realmParticipantMedia.setMediaThumbnail(participant.getMediaThumbnail());

                                    realm.insertOrUpdate(realmParticipantMedia);
                                });
                            }
                            // Each instance opened in the callback is closed once the transaction
                            // ends.
                            mediaRealm.close();
                        }
                        if (participant.getIdParticipant().equals(holder.participantId)) {
                            holder.artwork.setImageBitmap(resource);
                        }
                    }
                });
            }
            // Closed once both branches have run; the asynchronous callback relies on its own
            // instance.
            realm.close();
        } else {
            holder.artwork.setVisibility(View.GONE);
        }

        // Load media
        if (!TextUtils.isEmpty(participant.getMedia())) {
            holder.buttonPlayPause.setVisibility(View.VISIBLE);
            // The song URL comes from the R.string.song_url format, with spaces in the media name
            // turned into %20, e.g. "My Song.mp3" becomes "My%20Song.mp3".
            String songUrl = mContext.getString(R.string.song_url, participant.getMedia().replace(" ", "%20"));
            final ImageView buttonPlayPause = holder.buttonPlayPause;
            buttonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioPlayer.getInstance().togglePlayback(mContext, Uri.parse(songUrl), buttonPlayPause);
                    // Redrawing every row after the toggle lets each one recompute its play or
                    // pause icon against the player's new state.
                    notifyDataSetChanged();
                }
            });
            Uri audioSourceUri = Uri.parse(songUrl);
            // Pause appears only on the row whose URI is the player's current one and only while
            // it plays; all other rows show play.
            if (audioSourceUri.equals(AudioPlayer.getInstance().getCurrentUri())) {
                if (AudioPlayer.getInstance().getMediaPlayer().isPlaying()) {
                    holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.pause));
                } else {
                    holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play));
                }
            } else {
                holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play));
            }
        } else {
            holder.buttonPlayPause.setVisibility(View.GONE);
        }

        // Activated state follows isMoved() and is set on each bind, so recycled rows never carry
        // over another participant's state.
        holder.backgroundFrame.setActivated(participant.isMoved());
        holder.participantSongName.setActivated(participant.isMoved());

        // Click on row notifies the listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured when this row was bound.
                listener.onParticipantSelected(position);
            }
        });

        return view;
    }

    /**
     * Holds the row's looked-up views and the last bound participant id, which the download
     * callback checks before showing artwork.
     */
    public class ViewHolder {
        ImageView participantCountryFlag;
        TextView participantArtist;
        TextView participantSongName;
        TextView participantYear;
        ImageView artwork;
        ImageView buttonPlayPause;
        FrameLayout backgroundFrame;
        RelativeLayout itemView;
        String participantId;
    }

}
