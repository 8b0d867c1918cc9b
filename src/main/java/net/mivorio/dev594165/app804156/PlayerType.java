package net.mivorio.dev594165.app804156;

/**
 * How the screens' player plays its tracks: streamed, the only type there is.
 */
enum PlayerType { STREAM }
