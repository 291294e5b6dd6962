package text;

public final class Builders {
    private Builders() {
    }

    // A StringBuilder that starts with the given text.
    public static StringBuilder of(String start) {
        return new StringBuilder(start);
    }
}
