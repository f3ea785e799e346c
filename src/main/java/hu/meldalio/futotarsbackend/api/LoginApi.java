/*
 * Posts a LoginRequest through the shared default ApiClient and hands the LoginResponse to the
 * callback; the two methods differ only in the path, login or login/sso.
 */
package hu.meldalio.futotarsbackend.api;

import hu.meldalio.futotarsbackend.ApiCallback;
import hu.meldalio.futotarsbackend.ApiClient;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.Configuration;
import hu.meldalio.futotarsbackend.model.LoginRequest;
import hu.meldalio.futotarsbackend.model.LoginResponse;

/**
 * Sign-in: returns a session id with the user's profile and settings.
 */
public class LoginApi {
    private final ApiClient apiClient;

    /**
     * Keeps a reference to the shared default client, so settings changed on that client later
     * still apply to this API's calls.
     */
    public LoginApi() {
        this.apiClient = Configuration.getInstance();
    }

    /**
     * Login (asynchronously)
     */
    public void loginAsync(LoginRequest request, ApiCallback<LoginResponse> callback) throws ApiException {
        apiClient.executeAsync("POST", "login", request, LoginResponse.class, callback);
    }

    /**
     * Single sign-on login (asynchronously)
     */
    public void loginSsoAsync(LoginRequest request, ApiCallback<LoginResponse> callback) throws ApiException {
        apiClient.executeAsync("POST", "login/sso", request, LoginResponse.class, callback);
    }
}
