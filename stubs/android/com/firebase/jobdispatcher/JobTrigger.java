/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher, not served on this
 * machine): when a job may run: the start of its window, in seconds from scheduling (the driver runs it
 * then, so the window's end is not kept).
 */
package com.firebase.jobdispatcher;

public class JobTrigger {

    final int windowStart;

    JobTrigger(int windowStart) {
        this.windowStart = windowStart;
    }
}
