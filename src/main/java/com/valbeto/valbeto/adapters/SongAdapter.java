/*
 * Lists participants with a country flag, artist, song, year, cover artwork and a play/stop
 * button. Artwork comes from a local file recorded in a Realm ParticipantMedia entry when its
 * stored thumbnail URL still matches the participant's. Otherwise Glide downloads a 150×150
 * bitmap, saveImage writes it as JPEG to the app's external files directory, and the Realm entry
 * is created or updated so later binds read from disk. Playback goes through the shared
 * AudioPlayer singleton, and each click redraws all rows so only the row holding the current URI
 * can show the stop icon.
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

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import app.scoreboard.ImageLoader;
import app.scoreboard.AudioPlayer;
import app.scoreboard.UrlUtils;

public class SongAdapter extends ArrayAdapter<Participant> {
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * This field is shared by every row and by the download callbacks, so it holds whichever
	 * record was looked up last. It is only read right after being assigned.
	 */
	private ParticipantMedia participantMedia;

	public SongAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		final Participant participant = getItem(position);
		// Ids come from the participant's hashCode, and hasStableIds tells the list these stay
		// fixed for the same item.
		return participant.hashCode();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		final Participant participant = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.shows_layout, parent, false);
			holder.participantCountryFlag = (ImageView) convertView.findViewById(R.id.ivParticipantCountryFlag);
			holder.participantCountryName = (TextView) convertView.findViewById(R.id.tvParticipantCountryName);
			holder.participantArtist = (TextView) convertView.findViewById(R.id.tvParticipantArtist);
			holder.participantSongName = (TextView) convertView.findViewById(R.id.tvParticipantSongName);
			holder.participantYear = (TextView) convertView.findViewById(R.id.tvParticipantYear);

			holder.artwork = (ImageView) convertView.findViewById(R.id.artwork);
			holder.buttonPlayPause = (ImageView) convertView.findViewById(R.id.buttonPlayPause);
			holder.backgroundFrame = (FrameLayout) convertView.findViewById(R.id.background_frame);
			convertView.setTag(holder);
		} else {
			// view already defined, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		ImageLoader.loadImage(mContext, holder.participantCountryFlag, participant.getCountryNameEn(), false);
		holder.participantCountryName.setText(participant.getCountryNameEn().toUpperCase());
		holder.participantArtist.setText(participant.getArtist());
		holder.participantSongName.setText(participant.getSongTitle());
		holder.participantYear.setText(participant.getYear());

		// Artwork
		holder.participantId = participant.getIdParticipant();
		// This records which participant the recycled row now shows, so a late download for an
		// earlier occupant of the row can be recognised.
		if (!TextUtils.isEmpty(participant.getMediaThumbnail())) {
			holder.artwork.setVisibility(View.VISIBLE);
			final Realm realm = Realm.getDefaultInstance();

			participantMedia = realm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();
			// The cached file is used only when the stored thumbnail URL equals the current one. A
			// changed URL falls through to a fresh download that rewrites the record.
			if (participantMedia != null && participantMedia.getMediaThumbnail() != null && participantMedia.getMediaThumbnail().equals(participant.getMediaThumbnail())) {
				Bitmap bitmap;
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bitmap = BitmapFactory.decodeFile(participantMedia.getMedia(), bmOptions);

				holder.artwork.setImageBitmap(bitmap);
			} else {
				final String[] mediaThumbnailPart = participant.getMediaThumbnail().split("/");
				final String mediaFileName = mediaThumbnailPart[mediaThumbnailPart.length - 1];
				final File dir = mContext.getExternalFilesDir(null);
				String thumbnailUrl = UrlUtils.encodeUtf8(participant.getMediaThumbnail());

				// Loading is asynchronous: the callback runs after getView has returned and the
				// outer Realm is closed, so it opens its own instance.
				Glide.with(mContext)
						.asBitmap()
						.load(ImageLoader.resolveSource(mContext, thumbnailUrl))
						.into(new SimpleTarget<Bitmap>(150, 150) {
							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								String path = saveImage(resource, dir, mediaFileName);
								if (path != null) {

									final Realm realm = Realm.getDefaultInstance();
									participantMedia = realm.where(ParticipantMedia.class).equalTo("idParticipant", participant.getIdParticipant()).findFirst();

									// A missing record is created with the participant id, while
									// an existing managed record is changed inside the
									// transaction. In both cases insertOrUpdate stores the new
									// file path and thumbnail URL.
									if (participantMedia == null) {
										participantMedia = new ParticipantMedia();
										participantMedia.setIdParticipant(participant.getIdParticipant());

										realm.executeTransaction(realm1 -> {
											participantMedia.setMedia(path);
											participantMedia.setMediaThumbnail(participant.getMediaThumbnail());

											realm1.insertOrUpdate(participantMedia);
										});
									} else {
										realm.executeTransaction(realm1 -> {
											participantMedia.setMedia(path);
											participantMedia.setMediaThumbnail(participant.getMediaThumbnail());

											realm1.insertOrUpdate(participantMedia);
										});
									}
									realm.close();
								}

								// The bitmap is shown only if the row still belongs to the
								// participant that started the download. The file and record are
								// saved either way.
								if (participant.getIdParticipant().equals(holder.participantId))
									holder.artwork.setImageBitmap(resource);
							}
						});
			}
			realm.close();
		} else
			holder.artwork.setVisibility(View.GONE);

		if (!TextUtils.isEmpty(participant.getMedia())) {
			holder.buttonPlayPause.setVisibility(View.VISIBLE);

			// Spaces in the media path are escaped before it goes into the song_url string, so "my
			// song.mp3" becomes "my%20song.mp3".
			String mediaUrl = participant.getMedia().replace(" ", "%20");
			final String artistSongUrl = mContext.getString(R.string.song_url, mediaUrl);

			ImageView buttonPlayPause = holder.buttonPlayPause;
			buttonPlayPause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AudioPlayer.getInstance().togglePlayback(mContext, Uri.parse(artistSongUrl), buttonPlayPause);
					// Refreshing the whole list lets the previously playing row switch back to the
					// play icon.
					notifyDataSetChanged();
				}
			});

			// Only the row whose URL equals the player's current URI reflects the player's state:
			// stop while playing, play when not. Every other row shows play.
			if (Uri.parse(artistSongUrl).equals(AudioPlayer.getInstance().getCurrentUri())) {
				if (AudioPlayer.getInstance().getMediaPlayer().isPlaying())
					holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.stop));
				else
					holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play));
			} else
				holder.buttonPlayPause.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play));
		} else
			holder.buttonPlayPause.setVisibility(View.GONE);

		// isMoved drives the activated state, which lets state-based drawables in the layout mark
		// moved participants.
		holder.backgroundFrame.setActivated(participant.isMoved());
		holder.participantSongName.setActivated(participant.isMoved());

		return convertView;
	}

	/**
	 * Returns the absolute path of the written JPEG at quality 100, or null when the directory is
	 * null, cannot be created, compression reports failure, or writing throws. mkdir creates only
	 * the last directory level, and an existing file with the same name is overwritten.
	 */
	private String saveImage(Bitmap finalBitmap, File storageDir, String image_name) {
		String path = null;

		if (storageDir == null) {
			Log.e("SongAdapter", "Storage directory is null, cannot save image");
			return null;
		}

		boolean success = true;
		if (!storageDir.exists()) {
			success = storageDir.mkdir();
		}
		if (success) {
			File imageFile = new File(storageDir, image_name);
			path = imageFile.getAbsolutePath();
			try (OutputStream fout = new FileOutputStream(imageFile)) {
				if (!finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout)) {
					path = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				path = null;
			}
		}

		return path;
	}

	public class ViewHolder {
		ImageView participantCountryFlag;
		TextView participantCountryName;
		TextView participantArtist;
		TextView participantSongName;
		TextView participantYear;

		ImageView artwork;
		ImageView buttonPlayPause;
		FrameLayout backgroundFrame;
		/**
		 * The download callback compares against this id before setting the artwork.
		 */
		String participantId;
	}
}
