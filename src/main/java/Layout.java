/** Screen layout constants read by GameCanvas (which implements this interface). */
interface Layout {
    /** Left x of the 131 px wide menu selection bar, centred on the 176 px screen. */
    int menuBarX = (176 - 131) / 2;
    /** Cut-scene-only levels (findCutSceneLevel) and the level that follows each one (-1 = results screen); none ship. */
    int[] cutSceneLevels = {};
    /**
     * Indexed alongside cutSceneLevels: entry i follows cutSceneLevels[i].
     */
    int[] nextLevels = {};
}
