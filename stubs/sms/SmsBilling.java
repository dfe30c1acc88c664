/*
 * Stand-in for the SMS billing service the game's purchases go through. No payment can be made
 * here: every purchase answers unpaid. Only a test's own call to setPaid may change the answer.
 */
package sms;

public final class SmsBilling {
    private static boolean paid = false;

    /** Asks to buy the item; answers whether it was paid. */
    public static boolean purchase(int itemId) {
        return paid;
    }

    /** Asks whether the item was bought before. */
    public static boolean isPaid(int itemId) {
        return paid;
    }

    /** For tests only: makes the stand-in answer paid (or unpaid again). */
    public static void setPaid(boolean answer) {
        paid = answer;
    }
}
