package hu.meldalio.push;

/**
 * Signals a wrong configuration for push service
 */
public class ConfigurationException extends Exception {
    /**
     * Creates exception message
     * @param message reason
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Creates a wrong configuration exception out of setting property
     * @param property name missing or wrong
     * @param value given
     */
    public ConfigurationException(String property, Object value) {
        // Builds the message from property and value, e.g. ("url", null) gives "Wrong url
        // configuration:null", with no space after the colon.
        this("Wrong " + property + " configuration:" + (value == null ? "null" : value.toString()));
    }
}
