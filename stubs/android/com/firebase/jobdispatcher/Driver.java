/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher, not served on this
 * machine): the back end that a FirebaseJobDispatcher hands its jobs to.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    /** Schedules the job; returns 0 on success. */
    int schedule(Job job);
}
