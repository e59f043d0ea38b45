/*
 * Runnable that hands one string to a PlayCourseFragment, through either handleXapiPut or
 * exitIfAtUrl.
 */
package com.garsavo.opmw.ui;

// onViewCreated$xAPIPUTHandler$1.handleXapiPut, exitIfAtUrl
public final class PlayCourseRunnable implements Runnable {
    public final PlayCourseFragment fragment;
    public final String text;
    public final int action;

    public PlayCourseRunnable(PlayCourseFragment fragment, String text, int action) {
        this.action = action;
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void run() {
        // Code 0 hands text to handleXapiPut; any other code hands it to exitIfAtUrl.
        switch (this.action) {
            case 0:
                PlayCourseFragment$onViewCreated$xAPIPUTHandler$1.handleXapiPut(this.fragment, this.text);
                return;
            default:
                PlayCourseFragment.exitIfAtUrl(this.fragment, this.text);
        }
    }
}
