package com.cyrizo.commons.library.interfaces;

import com.cyrizo.commons.library.models.User;

/**
 * Interface to check if the account is logged in or not
 */
public interface IRequestLoggedIn {
    /**
     * Invoked if the user is logged in
     * @param user The logged in user
     */
    void onLoggedIn(final User user);

    /**
     * Invoked if the user is not logged in
     */
    void onNotLoggedIn();
}
