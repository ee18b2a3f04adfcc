/**
 * Two margins: half the screen width less 50, and the full height less 30.
 */
interface MarginConstants {
    int halfWidthMargin = ScreenConstants.halfScreenWidth - 50;
    int heightMargin = ScreenConstants.screenHeight - 30;
}
