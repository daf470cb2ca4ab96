package app.audio;

/**
 * Marker with no members; SilentPlayer is its only implementation.
 */
interface PlayerBase {

}
