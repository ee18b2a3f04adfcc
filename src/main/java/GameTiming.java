/**
 * Time unit of the layout animations in GuiElements.updateLayerAnimations: timerMode 1000 counts one per update, any
 * other value counts frameDeltaMs milliseconds, as the animations' first pass there does.
 */
interface GameTiming {
    int timerMode = 0;
}
