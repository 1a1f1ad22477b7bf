// Billing stand-in: SMS cannot be sent here, so it always answers unpaid (not sent).
final class SmsSender {
    static void send() {
        GameCanvas.smsResult = 2;
    }
}
