/*
 * Runs on IntentService's worker thread, one intent at a time. It picks the shared folder for the
 * sound type, opens the track, and inserts a MediaStore row that flags only that type. It then
 * writes the bytes either to a file it names itself (before Android 10) or through the row's own
 * output stream. Only a finished copy becomes the default, and every outcome ends in exactly one
 * broadcast. Any exception, including the one a null AUDIO_ITEM causes, turns into the ERROR
 * reply.
 */
package net.mivorio.dev594165.app804156;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of RINGTONE_TYPE (RingtoneManager's TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). It copies AUDIO_ITEM, an asset under AUDIO_FOLDER or a remote
 * file (its cached copy when there is one), into the shared folder of that type, registers the
 * copy with MediaStore and sets it as the default. It answers RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra and action name, so they match the names callers put in the intent and
     * listen for.
     */
    private static final String P = "net.mivorio.dev594165.app804156.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // When the intent carries no type, the sound becomes the ringtone.
        final int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent response = new Intent();
        response.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // TYPE_NOTIFICATION goes to the notifications folder and TYPE_ALARM to the alarms
            // folder; any other value goes to ringtones.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the uri's last segment, so "music/intro.mp3" gives "intro.mp3". Two
            // tracks with the same last segment get the same name.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            // Opened first, so a track that can't be read leaves nothing in MediaStore
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the name's extension and is null when the extension
            // isn't recognised.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Stays null on Android 10 and later, which sends the copy below through the content
            // resolver instead of a file.
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 MediaStore makes the file in the shared folder and opens it to us
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                shared.mkdirs();
                file = new File(shared, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Without a MediaStore entry the default would be cleared instead
            if (uri == null)
                throw new IOException("MediaStore did not take " + name);
            // The choice follows whether a path was made above, so on each Android range the bytes
            // go where that MediaStore row expects them.
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            // Reached only after the whole copy, so the default never points at a partly written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            response.setAction(P + "RINGTONE_SET");
        } catch (Exception e) {
            // Storage, MediaStore or the settings refused, or the track could not be read
            response.setAction(P + "ERROR");
            // toString gives the exception's class name, followed by its message when it has one.
            response.putExtra(P + "ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(response);
    }

    /** An asset is relative to the playlist's folder when it has one, as the screens open it. */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        // Example: folder "sounds" and uri "bell.ogg" open "sounds/bell.ogg"; a null or empty
        // folder opens "bell.ogg" alone.
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
        // When a file already sits at the cache path, it is read instead of fetching the uri
        // again.
        return cached.isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}
