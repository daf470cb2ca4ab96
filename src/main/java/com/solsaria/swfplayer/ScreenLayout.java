/*
 * Keeps a set of screen rectangles as static fields, each held as X, Y, W and H plus all four
 * packed into one long. The class initializer computes them once from ScreenSize. setScreenSize
 * writes a new size into ScreenSize and then recomputes them all. Fourteen areas, base included,
 * cover the whole screen; the rest sit inside base or inside another area, so computeLayout must
 * set each parent before its children. Offsets and fixed sizes are in pixels, and widths and
 * heights that subtract margins are clamped at zero.
 */
package com.solsaria.swfplayer;

final class ScreenLayout {
    // Screen areas, each also packed into one long; recalculated when the screen size changes.
    static int area1X, area1Y, area1W, area1H;   static long area1Rect;
    static int area2X, area2Y, area2W, area2H;   static long area2Rect;
    static int area3X, area3Y, area3W, area3H;   static long area3Rect;
    static int area4X, area4Y, area4W, area4H;   static long area4Rect;
    static int area5X, area5Y, area5W, area5H;   static long area5Rect;
    static int area6X, area6Y, area6W, area6H;   static long area6Rect;
    static int area7X, area7Y, area7W, area7H;   static long area7Rect;
    static int area8X, area8Y, area8W, area8H;   static long area8Rect;
    static int baseX, baseY, baseW, baseH;   static long baseRect;
    static int area10X, area10Y, area10W, area10H;   static long area10Rect;
    static int area11X, area11Y, area11W, area11H;   static long area11Rect;
    static int area12X, area12Y, area12W, area12H;   static long area12Rect;
    static int area13X, area13Y, area13W, area13H;   static long area13Rect;
    static int area14X, area14Y, area14W, area14H;   static long area14Rect;
    static int area15X, area15Y, area15W, area15H;   static long area15Rect;
    static int area16X, area16Y, area16W, area16H;   static long area16Rect;
    static int area17X, area17Y, area17W, area17H;   static long area17Rect;
    static int area18X, area18Y, area18W, area18H;   static long area18Rect;
    static int area19X, area19Y, area19W, area19H;   static long area19Rect;
    static int area20X, area20Y, area20W, area20H;   static long area20Rect;
    static int area21X, area21Y, area21W, area21H;   static long area21Rect;
    static int area22X, area22Y, area22W, area22H;   static long area22Rect;
    static int area23X, area23Y, area23W, area23H;   static long area23Rect;
    static int area24X, area24Y, area24W, area24H;   static long area24Rect;
    static int area25X, area25Y, area25W, area25H;   static long area25Rect;
    static int area26X, area26Y, area26W, area26H;   static long area26Rect;
    static int area27X, area27Y, area27W, area27H;   static long area27Rect;
    static int area28X, area28Y, area28W, area28H;   static long area28Rect;
    static int area29X, area29Y, area29W, area29H;   static long area29Rect;
    static int area30X, area30Y, area30W, area30H;   static long area30Rect;
    static int area31X, area31Y, area31W, area31H;   static long area31Rect;
    static int area32X, area32Y, area32W, area32H;   static long area32Rect;
    static int area33X, area33Y, area33W, area33H;   static long area33Rect;
    static int area34X, area34Y, area34W, area34H;   static long area34Rect;
    static int area35X, area35Y, area35W, area35H;   static long area35Rect;
    static int area36X, area36Y, area36W, area36H;   static long area36Rect;
    static int area37X, area37Y, area37W, area37H;   static long area37Rect;
    static int area38X, area38Y, area38W, area38H;   static long area38Rect;
    static int area39X, area39Y, area39W, area39H;   static long area39Rect;
    // How far the play field is scrolled down, in pixels, and the most it can be; Actor.placeActor
    // lowers the floor lines by that share.
    static int scrollOffset, scrollLimit;

    static {
        // Runs once when the class is first loaded, so the fields reflect whatever ScreenSize
        // holds at that moment until setScreenSize is called.
        computeLayout();
    }

    private static final void computeLayout() {
        // Areas are derived from the screen size held in ScreenSize.
        final int w = ScreenSize.WIDTH;
        final int h = ScreenSize.HEIGHT;
        
        // These areas, like base, are the full screen at 0,0. Subtracting zero margins and
        // clamping with Math.max leaves W = w and H = h, for example 480 by 800.
        area1X = 0+0; area1W = Math.max(0, w-0-0);
        area1Y = 0+0; area1H = Math.max(0, h-0-0);
        // Packs X into bits 48 to 63, Y into bits 32 to 47, W into bits 16 to 31 and H into bits 0
        // to 15. For 480 by 800 at 0,0 this gives (480 << 16) | 800 = 31458080.
        area1Rect = ((long)area1X << 48) | ((long)area1Y << 32) | (area1W << 16) | area1H;
            
        area2X = 0+0; area2W = Math.max(0, w-0-0);
        area2Y = 0+0; area2H = Math.max(0, h-0-0);
        area2Rect = ((long)area2X << 48) | ((long)area2Y << 32) | (area2W << 16) | area2H;
            
        area3X = 0+0; area3W = Math.max(0, w-0-0);
        area3Y = 0+0; area3H = Math.max(0, h-0-0);
        area3Rect = ((long)area3X << 48) | ((long)area3Y << 32) | (area3W << 16) | area3H;
            
        area4X = 0+0; area4W = Math.max(0, w-0-0);
        area4Y = 0+0; area4H = Math.max(0, h-0-0);
        area4Rect = ((long)area4X << 48) | ((long)area4Y << 32) | (area4W << 16) | area4H;
            
        area5X = 0+0; area5W = Math.max(0, w-0-0);
        area5Y = 0+0; area5H = Math.max(0, h-0-0);
        area5Rect = ((long)area5X << 48) | ((long)area5Y << 32) | (area5W << 16) | area5H;
            
        area6X = 0+0; area6W = Math.max(0, w-0-0);
        area6Y = 0+0; area6H = Math.max(0, h-0-0);
        area6Rect = ((long)area6X << 48) | ((long)area6Y << 32) | (area6W << 16) | area6H;
            
        area7X = 0+0; area7W = Math.max(0, w-0-0);
        area7Y = 0+0; area7H = Math.max(0, h-0-0);
        area7Rect = ((long)area7X << 48) | ((long)area7Y << 32) | (area7W << 16) | area7H;
            
        area8X = 0+0; area8W = Math.max(0, w-0-0);
        area8Y = 0+0; area8H = Math.max(0, h-0-0);
        area8Rect = ((long)area8X << 48) | ((long)area8Y << 32) | (area8W << 16) | area8H;
            
        // base is the parent of most later areas, so it must be set here, before they read baseX,
        // baseW and the others.
        baseX = 0+0; baseW = Math.max(0, w-0-0);
        baseY = 0+0; baseH = Math.max(0, h-0-0);
        baseRect = ((long)baseX << 48) | ((long)baseY << 32) | (baseW << 16) | baseH;
            
        // Scales the free width, baseW minus the area's own 50, by 218/430. At a base width of
        // 480, X is 218; at 720 it is 670 * 218 / 430 = 339 after integer division. Y and the size
        // stay fixed at 162 and 50 by 42.
        area10X = baseX + (baseW - 50) * 218 / 430; area10W = 50;
        area10Y = baseY + 162; area10H = 42;
        area10Rect = ((long)area10X << 48) | ((long)area10Y << 32) | (area10W << 16) | area10H;
            
        // Same scaling for an 84 wide area. At base width 480 the factor 268/396 puts X at 268.
        area11X = baseX + (baseW - 84) * 268 / 396; area11W = 84;
        area11Y = baseY + 36; area11H = 158;
        area11Rect = ((long)area11X << 48) | ((long)area11Y << 32) | (area11W << 16) | area11H;
            
        // Shares area11's size and row and differs only in the factor, giving X 134 at base width
        // 480.
        area12X = baseX + (baseW - 84) * 134 / 396; area12W = 84;
        area12Y = baseY + 36; area12H = 158;
        area12Rect = ((long)area12X << 48) | ((long)area12Y << 32) | (area12W << 16) | area12H;
            
        // A 174 square whose X scales by 156/306, giving 156 at base width 480. When baseW is
        // below 174 the free width is negative, so X falls left of baseX, e.g. -37 at width 100.
        area13X = baseX + (baseW - 174) * 156 / 306; area13W = 174;
        area13Y = baseY + 14; area13H = 174;
        area13Rect = ((long)area13X << 48) | ((long)area13Y << 32) | (area13W << 16) | area13H;
            
        // Full base width, as a 50 high band starting 78 below base's top.
        area14X = baseX + 0; area14W = Math.max(0, baseW-0-0);
        area14Y = baseY + 78; area14H = 50;
        area14Rect = ((long)area14X << 48) | ((long)area14Y << 32) | (area14W << 16) | area14H;
            
        // Inset 66 on the left and right over the full height. W is 348 at width 480 and is
        // clamped to 0 at width 132 or less.
        area15X = baseX + 66; area15W = Math.max(0, baseW-66-66);
        area15Y = baseY + 0; area15H = Math.max(0, baseH-0-0);
        area15Rect = ((long)area15X << 48) | ((long)area15Y << 32) | (area15W << 16) | area15H;
            
        area16X = baseX + 0; area16W = Math.max(0, baseW-0-0);
        // A 42 high band whose bottom sits 68 above base's bottom, so at height 800 it spans rows
        // 690 to 731.
        area16Y = baseY + baseH - 68 - 42; area16H = 42;
        area16Rect = ((long)area16X << 48) | ((long)area16Y << 32) | (area16W << 16) | area16H;
            
        // Fixed 106 by 34 box at 22, 16 from base's corner, whatever the screen size.
        area17X = baseX + 22; area17W = 106;
        area17Y = baseY + 16; area17H = 34;
        area17Rect = ((long)area17X << 48) | ((long)area17Y << 32) | (area17W << 16) | area17H;
            
        // Parent of area19 to area24: full width, starting 80 down and ending 42 above the bottom,
        // so at height 800 H is 678.
        area18X = baseX + 0; area18W = Math.max(0, baseW-0-0);
        area18Y = baseY + 80; area18H = Math.max(0, baseH-80-42);
        area18Rect = ((long)area18X << 48) | ((long)area18Y << 32) | (area18W << 16) | area18H;
            
        area19X = area18X + 0; area19W = Math.max(0, area18W-0-0);
        // The top share of area18, 308/518 of its height rounded down: 678 * 308 / 518 = 403.
        // area21 takes 210/518 from the bottom, so the two shares cover all 518 parts. Flooring
        // each can still leave a row between them, as at height 800, where 403 + 274 = 677 of 678.
        area19Y = area18Y + 0; area19H = (area18H * 308) / 518;
        area19Rect = ((long)area19X << 48) | ((long)area19Y << 32) | (area19W << 16) | area19H;
            
        // Scales area19's free width by 22/278, so a 480 wide area19 puts this 202 wide column at
        // X 22, over area19's full height.
        area20X = area19X + (area19W - 202) * 22 / 278; area20W = 202;
        area20Y = area19Y + 0; area20H = Math.max(0, area19H-0-0);
        area20Rect = ((long)area20X << 48) | ((long)area20Y << 32) | (area20W << 16) | area20H;
            
        area21X = area18X + 0; area21W = Math.max(0, area18W-0-0);
        // The bottom share of area18. At height 800, H = 678 * 210 / 518 = 274 and Y = 80 + 678 -
        // 274 = 484, so its bottom meets area18's.
        area21Y = area18Y + area18H - 0 - ((area18H * 210) / 518); area21H = (area18H * 210) / 518;
        area21Rect = ((long)area21X << 48) | ((long)area21Y << 32) | (area21W << 16) | area21H;
            
        // A 16 by 10 marker 12 below area21's top. The factor 234/464 puts it at X 234 for a 480
        // wide area21, and area23 repeats this X near the bottom.
        area22X = area21X + (area21W - 16) * 234 / 464; area22W = 16;
        area22Y = area21Y + 12; area22H = 10;
        area22Rect = ((long)area22X << 48) | ((long)area22Y << 32) | (area22W << 16) | area22H;
            
        area23X = area21X + (area21W - 16) * 234 / 464; area23W = 16;
        // Its bottom edge sits 10 above area21's bottom. With area21 at Y 484 and 274 high, Y is
        // 484 + 274 - 20 = 738.
        area23Y = area21Y + area21H - 10 - 10; area23H = 10;
        area23Rect = ((long)area23X << 48) | ((long)area23Y << 32) | (area23W << 16) | area23H;
            
        // area21 inset by 22 on the left and right, 32 at the top and 34 at the bottom, so 480 by
        // 274 leaves 436 by 208.
        area24X = area21X + 22; area24W = Math.max(0, area21W-22-22);
        area24Y = area21Y + 32; area24H = Math.max(0, area21H-32-34);
        area24Rect = ((long)area24X << 48) | ((long)area24Y << 32) | (area24W << 16) | area24H;
            
        // Large margins of 152 left, 154 right, 152 top and 314 bottom give 174 by 334 at 480 by
        // 800. A base 306 wide or less, or 466 high or less, clamps that side to 0.
        area25X = baseX + 152; area25W = Math.max(0, baseW-152-154);
        area25Y = baseY + 152; area25H = Math.max(0, baseH-152-314);
        area25Rect = ((long)area25X << 48) | ((long)area25Y << 32) | (area25W << 16) | area25H;
            
        area26X = baseX + 0; area26W = Math.max(0, baseW-0-0);
        // A 42 high strip flush with base's bottom; it is the parent of area27 and area28.
        area26Y = baseY + baseH - 0 - 42; area26H = 42;
        area26Rect = ((long)area26X << 48) | ((long)area26Y << 32) | (area26W << 16) | area26H;
            
        // Inset 22 on the left, 20 on the right and 4 from the top, down to area26's bottom, so it
        // is 438 by 38 at width 480.
        area27X = area26X + 22; area27W = Math.max(0, area26W-22-20);
        area27Y = area26Y + 4; area27H = Math.max(0, area26H-4-0);
        area27Rect = ((long)area27X << 48) | ((long)area27Y << 32) | (area27W << 16) | area27H;
            
        // Same as area27 but 220 shorter on the right: 218 wide at width 480, and 0 once area27 is
        // 220 wide or narrower.
        area28X = area27X + 0; area28W = Math.max(0, area27W-0-220);
        area28Y = area27Y + 0; area28H = Math.max(0, area27H-0-0);
        area28Rect = ((long)area28X << 48) | ((long)area28Y << 32) | (area28W << 16) | area28H;
            
        // area21 always has base's X and width, so this X always equals area22X, e.g. 234 at width
        // 480.
        area29X = baseX + (baseW - 16) * 234 / 464; area29W = 16;
        area29Y = baseY + 182; area29H = 10;
        area29Rect = ((long)area29X << 48) | ((long)area29Y << 32) | (area29W << 16) | area29H;
            
        area30X = baseX + (baseW - 16) * 234 / 464; area30W = 16;
        // Its bottom edge sits 90 above base's bottom, so Y = 800 - 100 = 700 at height 800.
        // area29, by contrast, sits a fixed 182 from the top.
        area30Y = baseY + baseH - 90 - 10; area30H = 10;
        area30Rect = ((long)area30X << 48) | ((long)area30Y << 32) | (area30W << 16) | area30H;
            
        // Right-aligned with a 22 margin, so at width 480 X is 480 - 134 = 346.
        area31X = baseX + baseW - 22 - 112; area31W = 112;
        area31Y = baseY + 10; area31H = 42;
        area31Rect = ((long)area31X << 48) | ((long)area31Y << 32) | (area31W << 16) | area31H;
            
        area32X = baseX + 0; area32W = Math.max(0, baseW-0-0);
        // Spans from 156 down to 62 above the bottom, which is 582 high at height 800.
        area32Y = baseY + 156; area32H = Math.max(0, baseH-156-62);
        area32Rect = ((long)area32X << 48) | ((long)area32Y << 32) | (area32W << 16) | area32H;
            
        // Inset 66 on each side, 44 at the top and 48 at the bottom within area32, giving 348 by
        // 490 at 480 by 800.
        area33X = area32X + 66; area33W = Math.max(0, area32W-66-66);
        area33Y = area32Y + 44; area33H = Math.max(0, area32H-44-48);
        area33Rect = ((long)area33X << 48) | ((long)area33Y << 32) | (area33W << 16) | area33H;
            
        area34X = baseX + 0; area34W = Math.max(0, baseW-0-0);
        // Starts 66 down and leaves 390 below, so it is 344 high at height 800 and collapses to 0
        // at height 456 or less.
        area34Y = baseY + 66; area34H = Math.max(0, baseH-66-390);
        area34Rect = ((long)area34X << 48) | ((long)area34Y << 32) | (area34W << 16) | area34H;
            
        // These last five repeat the full-screen rectangle, like the first eight.
        area35X = 0+0; area35W = Math.max(0, w-0-0);
        area35Y = 0+0; area35H = Math.max(0, h-0-0);
        area35Rect = ((long)area35X << 48) | ((long)area35Y << 32) | (area35W << 16) | area35H;
            
        area36X = 0+0; area36W = Math.max(0, w-0-0);
        area36Y = 0+0; area36H = Math.max(0, h-0-0);
        area36Rect = ((long)area36X << 48) | ((long)area36Y << 32) | (area36W << 16) | area36H;
            
        area37X = 0+0; area37W = Math.max(0, w-0-0);
        area37Y = 0+0; area37H = Math.max(0, h-0-0);
        area37Rect = ((long)area37X << 48) | ((long)area37Y << 32) | (area37W << 16) | area37H;
            
        area38X = 0+0; area38W = Math.max(0, w-0-0);
        area38Y = 0+0; area38H = Math.max(0, h-0-0);
        area38Rect = ((long)area38X << 48) | ((long)area38Y << 32) | (area38W << 16) | area38H;
            
        area39X = 0+0; area39W = Math.max(0, w-0-0);
        area39Y = 0+0; area39H = Math.max(0, h-0-0);
        area39Rect = ((long)area39X << 48) | ((long)area39Y << 32) | (area39W << 16) | area39H;
            
    }

    /**
     * Recomputes every area immediately.
     */
    public static final void setScreenSize(final int width, final int height) {
        // ScreenSize is updated first because computeLayout reads the size from there, not from
        // these arguments.
        ScreenSize.WIDTH = width;
        ScreenSize.HEIGHT = height;
        computeLayout();
    }
}
