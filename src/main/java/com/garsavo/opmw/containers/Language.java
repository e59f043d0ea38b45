package com.garsavo.opmw.containers;

/**
 * One language a customer or the registration offers: its id, code, name, version and its
 * phrases as a JSON string ("" when only the list entry is stored).
 */
public class Language {
    private int id;
    private String code;
    private String name;
    private int version;
    private String phrases;

    public Language(int id, String code, String name, int version, String phrases) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.version = version;
        this.phrases = phrases;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getPhrases() {
        return phrases;
    }
}
