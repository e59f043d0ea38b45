/*
 * Mutable note record tied to an e-book, with each field exposed through a plain getter and setter
 * that performs no checks.
 */
package com.garsavo.opmw.constants;

public class EpubNote {
    
    /**
     * The no-argument constructor leaves these defaults in place: -1 for nuggetId and page, 0 for
     * noteId, and empty strings for title and note.
     */
    private int nuggetId = -1;
    private int noteId = 0;
    private int page = -1;    
    private String title = "";
    private String note = "";
    
    public EpubNote() {
    }

    /**
     * Takes noteId before nuggetId, the reverse of the field order, so swapping the two int
     * arguments still compiles but stores them crossed.
     */
    public EpubNote(int noteId, int nuggetId, int page, String title, String note) {
        super();
        this.noteId = noteId;
        this.nuggetId = nuggetId;
        this.page = page;
        this.title = title;
        this.note = note;
    }

    public String getNote() {
        return note;
    }
    
    public int getNoteId() {
        return noteId;
    }
    
    public int getNuggetId() {
        return nuggetId;
    }
    
    public int getPage() {
        return page;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setNote(String note) {
        this.note = note;
    }
    
    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }
    
    public void setNuggetId(int nuggetId) {
        this.nuggetId = nuggetId;
    }
    
    public void setPage(int page) {
        this.page = page;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
}
