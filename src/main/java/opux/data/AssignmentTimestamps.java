/*
 * Mutable holder for three long timestamps of an assignment: when it was added, when its status
 * changed and when it was submitted. A field that was never set reads as 0.
 */
package opux.data;

public final class AssignmentTimestamps {
   private long added;
   private long status_changed;
   private long submitted;

   public final long getAdded() {
      return this.added;
   }

   public final long getStatus_changed() {
      return this.status_changed;
   }

   public final long getSubmitted() {
      return this.submitted;
   }

   public final void setAdded(long added) {
      this.added = added;
   }

   public final void setStatus_changed(long status_changed) {
      this.status_changed = status_changed;
   }

   public final void setSubmitted(long submitted) {
      this.submitted = submitted;
   }
}
