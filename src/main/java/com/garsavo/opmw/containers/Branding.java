package com.garsavo.opmw.containers;

/**
 * The customer's branding image: its file id on the server, its size in bytes and its file name.
 */
public class Branding {
    private int id;
    private int filesize;
    private String filename;

    public Branding(int id, int filesize, String filename) {
        this.id = id;
        this.filesize = filesize;
        this.filename = filename;
    }

    public int getId() {
        return id;
    }

    public int getFilesize() {
        return filesize;
    }
}
