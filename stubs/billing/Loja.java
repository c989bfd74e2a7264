/*
 * Billing stand-in: stands for the app store's purchase service, which is not rebuilt here.
 * Every purchase answers "not paid"; only a test's own call to setPago makes it answer paid.
 */
package billing;

public final class Loja {
    private static volatile boolean pago = false;

    private Loja() {
    }

    /** For tests only: what the next purchases answer. */
    public static void setPago(boolean valor) {
        pago = valor;
    }

    /** Asks for the product; answers whether it was paid. */
    public static boolean compra(String produto) {
        return pago;
    }
}
