/*
 * Contract for login providers: refresh the session token, optionally forced, or discard it.
 */
package com.elvivan.brown.util;

public interface LoginHelper {

    public void updateToken(boolean force);

    public void resetToken();
}
