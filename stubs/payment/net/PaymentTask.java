// Billing stand-in: network payment cannot be had here, so it always answers unpaid.
package payment.net;

public class PaymentTask {
    // There is no payment server: nothing is paid.
    public void start() {
    }
}
