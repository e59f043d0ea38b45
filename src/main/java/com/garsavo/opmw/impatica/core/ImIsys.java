package com.garsavo.opmw.impatica.core;

/**
 * Host services the core calls for audio, image restore, link navigation and screen updates.
 * sysRedraw takes a width and height, not the far corner ImRect uses.
 */
public interface ImIsys {
  /*
   * Return true if audio is initialized and busy.
   */
  boolean sysAudioBusy();
  /*
   * Start audio.  Stop any previous audio.  If rate is 0 for mp3, then determine
   * the rate with the decoder.
   */
  boolean sysAudioNew(String name, int rate, byte[] clickimage);
  /*
   * Stop any current audio.
   */
  void sysAudioStop();
  /*
   * Copy background back into image and return the true background screen.
   * Return true if background was valid and was copied in.
   */
  boolean sysGetIrgb(ImIrgb dest, byte[] background, int bgx, int bgy,
                     int bgw, int bgh, int w_rgb_i);

  /*
   * User clicked on the background.
   */
  void sysGo(String url);

  /*
   * The core has modified the backbuffer.  Copy the updated rectangle to the front buffer
   * so the user sees the changes.
   */
  void sysRedraw(int x, int y, int w, int h);
}
