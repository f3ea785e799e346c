/*
 * Abstract test that subclasses implement to decide whether a PushMessage matches.
 */
package hu.meldalio.push.handler;

public abstract class NotificationFilter {
    public abstract Boolean matches(PushMessage msg);
}
