/*
 * Immutable SoundSource that stores each property passed to its constructor and returns it
 * unchanged, deriving only the file extension from the format code.
 */
package com.solsaria.swfplayer;

class SoundInfo implements SoundSource {
    private final int id;
    private final int volume;
    private final int format;
    private final boolean looping;
    private final int length;
    private final boolean streamed;
    private final int fadeTime;
    private final int priority;

    /**
     * The arguments take length before looping, an order unlike the field list, so callers must
     * match this signature.
     */
    SoundInfo(int id, int volume, int format, int length, boolean looping, boolean streamed, int fadeTime, int priority) {
        this.id = id;
        this.volume = volume;
        this.format = format;
        this.looping = looping;
        this.length = length;
        this.streamed = streamed;
        this.fadeTime = fadeTime;
        this.priority = priority;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public String getExtension() {
        String extension;
        // Formats 1 to 4 map to .mid, .wav, .mp3 and .ogg. Any other code yields null, which
        // callers must handle.
        switch (format) {
            case 1:
                extension = ".mid";
                break;
            case 2:
                extension = ".wav";
                break;
            case 3:
                extension = ".mp3";
                break;
            case 4:
                extension = ".ogg";
                break;
            default:
                extension = null;
                break;
        }

        return extension;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getFadeTime() {
        return fadeTime;
    }

}
