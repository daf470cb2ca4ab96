/*
 * Holds a default screen size of 854 by 480 pixels in mutable statics.
 */
package com.solsaria.swfplayer;

final class ScreenSize {
    static int WIDTH = 854;
    static int HEIGHT = 480;
}
