/**
 * Screen size read from Settings at initialization, with both halves rounded down for odd sizes.
 */
interface ScreenConstants {
    int screenWidth = Settings.screenWidth;
    int screenHeight = Settings.screenHeight;
    int halfScreenWidth = screenWidth / 2;
    int halfScreenHeight = screenHeight / 2;
    boolean compactMode = Settings.compactMode;
}
