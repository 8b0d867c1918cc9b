/*
 * Gives screens the stored player type. It reads a private preferences file on every call and
 * caches nothing.
 */
package net.mivorio.dev594165.app804156;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("net.mivorio.dev594165.app804156.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
