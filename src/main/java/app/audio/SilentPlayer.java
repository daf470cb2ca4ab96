/*
 * Package-private PlayerBase implementation that declares no members of its own.
 */
package app.audio;

class SilentPlayer implements PlayerBase {

}
