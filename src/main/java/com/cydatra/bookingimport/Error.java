/*
 * Collects user-facing messages into one shared text buffer, where each message comes in English
 * and German and is stored in the language selected at the moment it is appended. A single lazily
 * created instance holds the buffer, the language and a mode flag that callers read to decide how
 * much detail to add. Callers append lines, read all text with get and empty it with clear, so
 * changing the language affects only later appends.
 */
package com.cydatra.bookingimport;

/**
 * This class saves all text/errors
 */
public final class Error {
    private final StringBuilder error;
    private static Error instance = null;
    private Language language;
    private Mode mode;

    public enum Language {
        English(1, "en"),
        German(2, "de");

        final int id;
        final String abbreviation;

        Language(int id, String abbreviation) {
            this.id = id;
            this.abbreviation = abbreviation;
        }

        public int id() {
            return id;
        }

        public String abbreviation() {
            return abbreviation;
        }
    }

    public enum Mode {
        Brief,
        Full
    }

    /**
     * Record to encapsulate different languages
     *
     * @param english {@link String} in english
     * @param german {@link String} in deutsch
     */
    public record Message(String english, String german) {}

    /**
     * Singleton
     *
     */
    private Error() {
        // Defaults to English and Full until setLanguage or setMode is called.
        error = new StringBuilder();
        language = Language.English;
        mode = Mode.Full;
    }

    /**
     * Singleton
     *
     */
    public static Error getInstance() {
        if (instance == null)
            instance = new Error();
        return instance;
    }

    public void appendLine(Message error) {
        // Each message gets its own trailing newline, so get returns one message per line.
        append(switchLanguage(error) + "\n");
    }

    private void append(String error) {
        this.error.append(error);
    }

    public String get() {
        return error.toString();
    }

    public void clear() {
        // Empties the text in place, so the same instance keeps collecting afterwards.
        error.setLength(0);
    }

    private String switchLanguage(Message msg) {
        // Picks the text by the current language, so it is fixed when the line is appended.
        return switch (language) {
            case English -> msg.english();
            case German -> msg.german();
            default -> throw new IllegalArgumentException();
        };
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

}
