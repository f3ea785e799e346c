/*
 * Stand-in for the Firebase JobDispatcher library (com.firebase:firebase-jobdispatcher, not served on this
 * machine): what a running JobService is told about its job.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {

    String getTag();
}
