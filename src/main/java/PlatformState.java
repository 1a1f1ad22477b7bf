/**
 * The level script (level pack entry 3): commands run one after another, each over as many
 * frames as it needs. The camera holds still, and input is held except while a dialog asks for
 * keys. The right soft key skips to the end.
 */
final class PlatformState {
    static boolean active;
    private static byte[] script;
    private static int pos;
    // The command in progress, -1 when the next one is to be read.
    private static int op = -1;
    private static final int[] args = new int[3];
    // Frames the command in progress has run.
    private static int timer;
    // Number of s16 arguments of each op: end, wait, walk, dialog, shake.
    private static final byte[] ARG_COUNTS = {0, 1, 3, 2, 1};

    /** Keeps the level's script; null or empty means the level has none. */
    static void load(byte[] bytes) {
        script = bytes;
    }

    static void start() {
        if (script != null && script.length > 0) {
            active = true;
            pos = 0;
            op = -1;
            GameCanvas.cameraFrozen = true;
            // updatePlayer leaves the action to the script, so a walk going on would loop in place
            GameCanvas.player.setAction(0, true, true);
        }
    }

    static void update() {
        boolean skip = GameCanvas.isKeyPressed(131072);
        if (skip) {
            // The skip must not also reach the pause menu later in this frame.
            GameCanvas.clearInput();
        }

        while (active) {
            if (op < 0) {
                if (pos >= script.length || (op = script[pos++]) == 0) {
                    reset();
                    return;
                }

                for (int i = 0; i < ARG_COUNTS[op]; ++i) {
                    args[i] = (short) (script[pos] << 8 | script[pos + 1] & 255);
                    pos += 2;
                }

                timer = 0;
            }

            // A skip finishes every command in this one frame.
            if (!run(skip)) {
                return;
            }

            op = -1;
        }
    }

    /** Runs one frame of the command in progress; true when it is done. */
    private static boolean run(boolean skip) {
        // Skipping keeps where walks leave the actor; the rest is dropped.
        if (skip && op != 2) {
            if (op == 3) {
                DialogState.close();
            }

            return true;
        }

        switch (op) {
            case 1:
                return ++timer >= args[0];
            case 2: {
                cActor actor = GameCanvas.findEntity(args[0]);
                int dx = args[1] - actor.posX;
                if (dx != 0) {
                    actor.facingLeft = dx < 0;
                }

                // Moving posX itself keeps the walk from adding to the actor's own velocity.
                actor.velocityX = 0;
                if (skip || ResourceUtil.abs(dx) <= args[2]) {
                    actor.posX += dx;
                    actor.setAction(0, false, true);
                    return true;
                }

                if (timer++ == 0) {
                    actor.setAction(1, false, true);
                }

                actor.posX += dx < 0 ? -args[2] : args[2];
                return false;
            }
            case 3:
                if (timer++ == 0) {
                    DialogState.open(args[0], args[1]);
                }

                return !DialogState.poll();
            default:
                GameCanvas.shakeScreen(args[0]);
                return true;
        }
    }

    static boolean isBlocking() {
        return active && !DialogState.active;
    }

    /** Ends the script; the camera follows the player again if the script had frozen it. */
    static void reset() {
        if (active) {
            GameCanvas.cameraFrozen = false;
        }

        active = false;
        pos = 0;
        op = -1;
    }
}
