package net.mivorio.dev594165.app804156;

import android.os.AsyncTask;

/**
 * The common type of the track info fetches, so a screen can keep whichever runs in one field and
 * cancel it. A cancelled fetch tells its listener nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
