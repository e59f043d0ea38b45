/*
 * Mutable holder for one note: an int id, its text and its date kept as an unparsed String. Each
 * field has a plain getter and setter. Unset Strings read as null and the id as 0.
 */
package opux.data;

public final class Note {
   private String note_date;
   private int note_id;
   private String note_text;

   public final String getNote_date() {
      return this.note_date;
   }

   public final int getNote_id() {
      return this.note_id;
   }

   public final String getNote_text() {
      return this.note_text;
   }

   public final void setNote_date(String note_date) {
      this.note_date = note_date;
   }

   public final void setNote_id(int note_id) {
      this.note_id = note_id;
   }

   public final void setNote_text(String note_text) {
      this.note_text = note_text;
   }
}
