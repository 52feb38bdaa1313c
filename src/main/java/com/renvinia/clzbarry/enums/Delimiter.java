package com.renvinia.clzbarry.enums;

/**
 * A separator for sent and exported barcodes. toString() stays the constant name, because the
 * settings store it and read it back with valueOf.
 */
public enum Delimiter {
    NEWLINE("New line", "\n"),
    COMMA("Comma", ","),
    SEMICOLON("Semicolon", ";"),
    TAB("Tab", "\t"),
    SPACE("Space", " ");

    private final String prettyName;
    private final String character;

    Delimiter(String prettyName, String character) {
        this.prettyName = prettyName;
        this.character = character;
    }

    public String prettyName() {
        return prettyName;
    }

    public String character() {
        return character;
    }
}
