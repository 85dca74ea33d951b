public final class GameData {
    /**
     * Writes one fixed line to standard output and reads no state.
     */
    public static void printNotice() {
        System.out.println("Hack KEmulator (Disable memory view)");
    }

    // Always throws an ArithmeticException (division by zero)
    public final boolean equals(Object anObject) {
        System.out.println(1 / 0);
        return false;
    }

}
