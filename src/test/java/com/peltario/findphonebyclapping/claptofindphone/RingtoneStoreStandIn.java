/*
 * A ContentProvider under the media authority that lists three internal ringtones, plus helpers
 * that map a zero-based index to its content URI and to the DataSource key that Robolectric's
 * MediaPlayer shadow uses. install() must run before the app creates players or queries ringtones.
 * It registers the provider, hooks player creation, gives each ringtone playable media info and
 * sets the default.
 */
package com.peltario.findphonebyclapping.claptofindphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * Test stand-in for the device's media store: three internal ringtones that RingtoneManager lists
 * and MediaPlayer can play; the third is the default ringtone.
 */
public class RingtoneStoreStandIn extends ContentProvider {

	static final String[] TITLES = { "Alpha", "Beta", "Gamma" };

	static Uri uri(int index) {
		// Index i gets _id i + 1, so uri(2) ends in /media/3.
		return Uri.parse("content://media/internal/audio/media/" + (index + 1));
	}

	static DataSource source(int index) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri(index));
	}

	/** Registers the store and collects each MediaPlayer the app creates into players. */
	static void install(List<MediaPlayer> players) {
		Robolectric.setupContentProvider(RingtoneStoreStandIn.class, "media");
		// The listener is static and replaced by each install(), so only the latest list grows.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		for (int i = 0; i < TITLES.length; i++)
			ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.RINGTONE, uri(2).toString());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Any other path, such as an external one, gives an empty cursor with the requested
		// columns.
		if (!uri.getPath().startsWith("/internal/"))
			return cursor;
		for (int i = 0; i < TITLES.length; i++) {
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++)
				row[c] = projection[c].equals("_id") ? (Object) (i + 1) : TITLES[i];
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
