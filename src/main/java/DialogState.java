/**
 * The dialog of play (scene 20). GameCanvas draws the panel and steps pages and entries on
 * confirm; this class wraps the entries of text set 1 into lines and opens the dialog.
 */
final class DialogState {
    static short[][][] pages;
    static int[] pageCounts;
    static int entryCount;
    static int entryIndex;
    static int pageIndex;
    static int linesPerPage;
    static int panelHeight;
    static int portraitId;
    static int portraitOffset;
    static TextRenderer renderer;
    static boolean active;
    static boolean pending;

    /**
     * Wraps entries firstEntry .. firstEntry + count - 1 into pages[entry][line]. While a level
     * intro or a fade runs the dialog waits as pending until poll() finds them over.
     */
    static void open(int firstEntry, int count) {
        renderer = GameCanvas.textSets[1];
        // GameCanvas draws the text from y 253 and the panel ends at y 308.
        linesPerPage = (308 - 253) / TextRenderer.lineHeight;

        pages = new short[count][][];
        pageCounts = new int[count];
        for (int e = 0; e < count; ++e) {
            // wrap keeps a speaker code as the first value of line 0, where GameCanvas looks.
            short[][] lines = renderer.wrap(renderer.texts[firstEntry + e], 230);
            pages[e] = lines;
            pageCounts[e] = (lines.length + linesPerPage - 1) / linesPerPage;
        }

        entryCount = count;
        entryIndex = 0;
        pageIndex = 0;
        panelHeight = 0;
        portraitId = pages[0][0][0];
        // A portrait slides in from off screen.
        portraitOffset = portraitId < 0 ? -110 : 0;
        pending = GameCanvas.levelIntro || EffectsManager.fadeActive;
        active = !pending;
    }

    /** Shows a pending dialog once nothing hides it; true while the dialog is not over. */
    static boolean poll() {
        if (pending && !GameCanvas.levelIntro && !EffectsManager.fadeActive) {
            pending = false;
            active = true;
        }

        return active || pending;
    }

    static void close() {
        active = false;
        pending = false;
    }
}
