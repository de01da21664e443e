/*
 * Renders selectable participant rows and keeps a list of selected participant ids that row taps
 * toggle and that sets each row's activated state. Each bind fills the flag, artist, song and
 * year, and shows a thumbnail and play/pause button only when the participant has the matching
 * media. A thumbnail is fetched with Glide only when Realm has no ParticipantMedia record holding
 * the same thumbnail URL. The fetched bitmap is written to the app's external files directory and
 * its path is stored in Realm, so later binds decode the local file instead. Playback goes through
 * the shared AudioPlayer, and each toggle redraws the list so the icons follow the player state.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.scoreboard.AudioPlayer;
import app.scoreboard.ImageLoader;
import app.scoreboard.UrlUtils;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

public class CreateTopAdapter extends ArrayAdapter<Participant> {
    /**
     * Holds participant ids, not positions, and is public so the owner can read the final
     * selection. If the seed array has a duplicate id, one tap removes only one copy and the row
     * stays activated.
     */
    public final List<String> selectedParticipants;
    private final Context mContext;
    private final List<Participant> participants;
    private final LayoutInflater mInflater;
    /**
     * Points at this instance so the anonymous row click listener can refresh the whole adapter.
     */
    private CreateTopAdapter adapter;

    public CreateTopAdapter(Context context, List<Participant> participants, String[] selected) {
        // The superclass gets its own copy, so later changes to the caller's list do not change
        // the rows shown.
        super(new ArrayList<>(participants));
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.participants = participants;
        this.adapter = this;
        // A null seed array gives an empty selection rather than failing.
        if (selected != null) {
            this.selectedParticipants = new ArrayList<>(Arrays.asList(selected));
        } else {
            this.selectedParticipants = new ArrayList<>();
        }
    }

    /**
     * Returns the absolute path of the written JPEG, or null if the directory is null, could not
     * be created, compression reports failure or writing throws. mkdir creates only the last
     * directory level, so a missing parent makes this return null.
     */
    private String saveImage(Bitmap img, File storageDir, String fileName) {
        if (storageDir == null) {
            Log.e("CreateTopAdapter", "Storage directory is null, cannot save image");
            return null;
        }
        boolean created = true;
        if (!storageDir.exists()) {
            created = storageDir.mkdir();
        }
        String imagePath = null;
        if (created) {
            File imageFile = new File(storageDir, fileName);
            imagePath = imageFile.getAbsolutePath();
            // FileOutputStream truncates an existing file of the same name, and try-with-resources
            // closes the stream even when compression fails.
            try (OutputStream fOut = new FileOutputStream(imageFile)) {
                if (!img.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                    imagePath = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The path is cleared so the caller never records a file that may be partly
                // written.
                imagePath = null;
            }
        }
        return imagePath;
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the participant's hash code, so two participants whose hash codes collide
        // get the same id even though ids are declared stable.
        return getItem(i).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        final Participant participant = getItem(position);

        // Rows are inflated once and their child views cached in a holder stored as the tag;
        // recycled rows skip the lookups.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_select_top, parent, false);

            viewHolder.itemView = convertView.findViewById(R.id.add_every_great_top_layout);
            viewHolder.participantCountryFlag = convertView.findViewById(R.id.add_every_participant_country_flag);
            viewHolder.participantArtist = convertView.findViewById(R.id.add_every_participant_artist_text_view);
            viewHolder.participantSongName = convertView.findViewById(R.id.add_every_participant_song_text_view);
            viewHolder.participantYear = convertView.findViewById(R.id.add_every_participant_year_text_view);
            viewHolder.artwork = convertView.findViewById(R.id.participant_thumbnail);
            viewHolder.buttonPlayPause = convertView.findViewById(R.id.button_play_pause);
            viewHolder.backgroundFrame = convertView.findViewById(R.id.background_frame);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every field is set again on each bind because a recycled row still shows the previous
        // participant's values.
        ImageLoader.loadImage(mContext, viewHolder.participantCountryFlag, participant.getCountryNameEn(), false);
        viewHolder.participantArtist.setText(participant.getArtist());
        viewHolder.participantSongName.setText(participant.getSongTitle());
        viewHolder.participantYear.setText(participant.getYear());
        // This is reset on every bind, including for recycled rows.
        viewHolder.backgroundFrame.setBackground(mContext.getDrawable(R.drawable.rounded_corner_background));

        viewHolder.itemView.setActivated(selectedParticipants.contains(participant.getIdParticipant()));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a selection toggle, the list refresh redraws every row so activated states
                // match the list.
                if (position >= 0) {
                    if (selectedParticipants.contains(participant.getIdParticipant())) {
                        selectedParticipants.remove(participant.getIdParticipant());
                    } else {
                        selectedParticipants.add(participant.getIdParticipant());
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Recording the bound id lets the asynchronous Glide callback tell whether this recycled
        // row now shows another participant.
        viewHolder.participantId = participant.getIdParticipant();
        if (!TextUtils.isEmpty(participant.getMediaThumbnail())) {
            viewHolder.artwork.setVisibility(View.VISIBLE);
            // This instance only serves the lookup below and is closed after the branch; the
            // cached file path is read before that close.
            Realm realm = Realm.getDefaultInstance();

            ParticipantMedia media = realm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();

            // Download and cache the thumbnail unless the stored copy is still current
            if (media == null || media.getMediaThumbnail() == null || !media.getMediaThumbnail().equals(participant.getMediaThumbnail())) {

                // The file name is the last URL segment, e.g. ".../img/42.png" gives "42.png", and
                // JPEG data is written under that name.
                String[] pathSegments = participant.getMediaThumbnail().split("/");
                String filename = pathSegments[pathSegments.length - 1];
                File dir = mContext.getExternalFilesDir(null);

                // The URL is UTF-8 encoded and resolved by ImageLoader, and the 150x150 target
                // asks Glide for a downscaled bitmap.
                Glide.with(mContext)
                        .asBitmap()
                        .load(ImageLoader.resolveSource(mContext, UrlUtils.encodeUtf8(participant.getMediaThumbnail())))
                        .into(new SimpleTarget<Bitmap>(150, 150) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                String filepath = saveImage(resource, dir, filename);

                                if (filepath != null) {

                                    // A new Realm is opened here because the outer instance has
                                    // already been closed when this callback runs.
                                    Realm mediaRealm = Realm.getDefaultInstance();
                                    ParticipantMedia participantMedia = mediaRealm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();

                                    // With no record a new one is inserted; otherwise the managed
                                    // record is changed, which Realm allows only inside a
                                    // transaction, so the setters sit inside it.
                                    if (participantMedia == null) {
                                        final ParticipantMedia newParticipantMedia = new ParticipantMedia();
                                        newParticipantMedia.setIdParticipant(participant.getIdParticipant());

                                        mediaRealm.executeTransaction(realm1 -> {
                                            newParticipantMedia.setMedia(filepath);
                                            newParticipantMedia.setMediaThumbnail(participant.getMediaThumbnail());
                                            realm1.insertOrUpdate(newParticipantMedia);
                                        });
                                    } else {
                                        mediaRealm.executeTransaction(realm1 -> {
                                            participantMedia.setMedia(filepath);
                                            participantMedia.setMediaThumbnail(participant.getMediaThumbnail());
                                            realm1.insertOrUpdate(participantMedia);
                                        });
                                    }
                                    mediaRealm.close();
                                }
                                // The bitmap is shown even if saving failed, but only if this row
                                // is still bound to the same participant; otherwise a recycled row
                                // would show another participant's artwork.
                                if (participant.getIdParticipant().equals(viewHolder.participantId)) {
                                    viewHolder.artwork.setImageBitmap(resource);
                                }
                            }
                        });
            } else {
                // The cached file is decoded with default options, so it is not downscaled here.
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(media.getMedia(), options);
                viewHolder.artwork.setImageBitmap(bitmap);
            }
            realm.close();

        } else {
            // Hiding the view keeps a recycled row from showing the previous participant's
            // artwork.
            viewHolder.artwork.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(participant.getMedia())) {
            viewHolder.buttonPlayPause.setVisibility(View.VISIBLE);
            // Spaces are encoded before the name is inserted into the URL, e.g. "My Song.mp3"
            // becomes "My%20Song.mp3".
            final String songUrl = mContext.getString(R.string.song_url, participant.getMedia().replace(" ", "%20"));
            ImageView buttonPlayPause = viewHolder.buttonPlayPause;

            buttonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The refresh after toggling rebinds every row, so other rows that showed
                    // pause return to play.
                    AudioPlayer.getInstance().togglePlayback(mContext, Uri.parse(songUrl), buttonPlayPause);
                    notifyDataSetChanged();
                }
            });

            // The pause icon appears only when this row's URI is the player's current URI and the
            // player is playing; every other case shows play.
            if (Uri.parse(songUrl).equals(AudioPlayer.getInstance().getCurrentUri())) {
                if (AudioPlayer.getInstance().getMediaPlayer().isPlaying()) {
                    viewHolder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_pause));
                } else {
                    viewHolder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_play));
                }
            } else {
                viewHolder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_play));
            }

        } else {
            // Hiding the button keeps a recycled row from offering the previous participant's
            // song.
            viewHolder.buttonPlayPause.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches one row's child views plus the participant id last bound to them.
     */
    public class ViewHolder {
        RelativeLayout itemView;
        ImageView participantCountryFlag, artwork, buttonPlayPause;
        TextView participantArtist, participantSongName, participantYear;
        FrameLayout backgroundFrame;
        String participantId;
    }
}
