/**
 * Screen positions and fixed pixel tables for laying out panels, buttons and text, most of them
 * computed once from ScreenConstants when the interface is initialized; NodeList implements it so
 * it can use the names unqualified.
 */
interface LayoutConstants {
    int topPanelY = ScreenConstants.screenHeight - 210;
    int bottomPanelY = ScreenConstants.screenHeight;
    int bottomPanelOffset = ScreenConstants.screenHeight - 280;
    int centerY = ScreenConstants.halfScreenHeight;
    int leftColumnX = ScreenConstants.halfScreenWidth - 79;
    /**
     * Same value as leftColumnX.
     */
    int leftColumnAlias = leftColumnX;
    int leftColumnInnerX = ScreenConstants.halfScreenWidth - 79 - 10;
    int centerInnerTopY = ScreenConstants.halfScreenHeight - 79 - 10;
    int centerInnerBottomY = ScreenConstants.halfScreenHeight + 79 + 10;
    int centerYOffset = ScreenConstants.halfScreenHeight + 30;
    int panelBottomOffset = ScreenConstants.screenHeight - 90;
    int leftButtonX = ScreenConstants.halfScreenWidth - 40;
    int rightButtonX = ScreenConstants.halfScreenWidth + 40;
    int farRightX = ScreenConstants.halfScreenWidth + 180;
    int upperRowY = ScreenConstants.halfScreenHeight - 20;
    int upperRowTopY = ScreenConstants.halfScreenHeight - 80;
    int lowerRowY = ScreenConstants.halfScreenHeight + 100;
    int middleRowY = ScreenConstants.halfScreenHeight - 20;
    int titleY = ScreenConstants.screenHeight - 120;
    int sideMargin = ScreenConstants.screenWidth - 100;
    /**
     * Seven rows of seven fixed pixel values that do not scale with screen size; the last value of
     * each row is the row's own index, 0 to 6.
     */
    int[][] buttonRects = {{356, 78, 84, 80, 398, 118, 0}, {458, 105, 94, 88, 492, 157, 1}, {478, 212, 90, 80, 520, 250, 2}, {408, 315, 106, 85, 456, 348, 3}, {300, 300, 96, 86, 342, 347, 4}, {234, 210, 84, 84, 276, 253, 5}, {260, 118, 88, 74, 305, 156, 6}};
    int baseX = ScreenConstants.halfScreenWidth;
    int baseY = ScreenConstants.halfScreenHeight + 24;
    int secondaryX = ScreenConstants.halfScreenWidth + 120;
    int secondaryY = ScreenConstants.halfScreenHeight - 120;
    /**
     * Four fixed x, y pairs; pointsB holds another four in the same layout.
     */
    int[][] pointsA = {{597, 434}, {48, 406}, {220, 76}, {746, 84}};
    int[][] pointsB = {{626, 431}, {123, 370}, {190, 139}, {657, 150}};
    /**
     * Three quarters of the screen height: with halfScreenHeight 240 it is 240 + 120 = 360.
     */
    int thirdHeight = ScreenConstants.halfScreenHeight + (ScreenConstants.halfScreenHeight >> 1);
    /**
     * One sixteenth of half the width, rounded down: 400 >> 4 = 25.
     */
    int smallGap = ScreenConstants.halfScreenWidth >> 4;
    /**
     * Height minus an eighth of it: with screenHeight 480 it is 480 - (240 >> 2) = 420.
     */
    int footerY = ScreenConstants.screenHeight - (ScreenConstants.halfScreenHeight >> 2);
    int logoY = ScreenConstants.halfScreenHeight - 80;
    int fullHeight = ScreenConstants.screenHeight;
    int footerTopY = ScreenConstants.halfScreenHeight - 60;
    int hintY = ScreenConstants.halfScreenHeight - 20;
    int hintOffsetY = ScreenConstants.halfScreenHeight - 45;
    int valueY = ScreenConstants.halfScreenHeight + 10;
    /**
     * Reading this initializes TileTable, whose centerGap is screenWidth - 40.
     */
    int centerMarginX = TileTable.centerGap;
    int leftPanelWidth = ScreenConstants.screenWidth - 265 - 35;
    int rightPanelWidth = ScreenConstants.screenWidth - 180 - 30;
}
