package hu.meldalio.futotarsbackend.model;

/**
 * An element of the user data sync lists; the app reads none of its members.
 */
public class CustomTraining {
}
