package hu.meldalio.futotarsbackend;

/**
 * Holds the one default ApiClient that the no-argument API constructors use, so the base path,
 * API key header, Gson and credentials set on it reach every call.
 */
public class Configuration {
    private static ApiClient defaultApiClient = new ApiClient();

    /**
     * The default client, handed out for configuration at start-up.
     */
    public static ApiClient create() {
        return defaultApiClient;
    }

    public static ApiClient getInstance() {
        return defaultApiClient;
    }
}
