// Stand-in for the payment server, which cannot be had here: Task.run always fails.
/**
 * Scene 101's payment steps. State values as drawPaymentScreen reads them: 0 start, 1 ask,
 * 2 paying, 3 already paid, 4 paid, 5 failed.
 */
final class PaymentState {
    static int state;
    static String message;
    static int dotCounter;
    static Thread thread;
    static final Task task = new Task();

    static final class Task implements Runnable {
        // Written by the screen's answer in state 1, which is never reached (see run).
        boolean accepted;
        boolean answered;

        /**
         * The game information must be fetched before the player is asked, and there is no
         * server, so the request fails at once: state 5, where the screen offers a retry. Taking
         * the canvas lock, as the screen does, makes the change visible to the paint thread.
         */
        public void run() {
            synchronized (cMidlet.canvas) {
                state = 5;
            }
        }
    }
}
