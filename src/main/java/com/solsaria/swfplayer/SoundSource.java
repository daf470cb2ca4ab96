/*
 * Read-only sound description that channels query for volume, looping, length, priority and file
 * type.
 */
package com.solsaria.swfplayer;

interface SoundSource {
    int getId();

    int getFormat();

    String getExtension();

    int getVolume();

    int getLength();

    boolean isLooping();

    int getPriority();

    int getFadeTime();
}
