/*
 * Exception that carries the LoginHelper whose login hit a multi-device conflict, so whoever
 * catches it can act on that same helper.
 */
package com.elvivan.brown.util;

public class MultiDeviceException extends Exception {

    private static final long serialVersionUID = -3489134527414709538L;

    private final LoginHelper fLoginHelper;

    public MultiDeviceException(LoginHelper loginHelper) {

        fLoginHelper = loginHelper;
    }

    public LoginHelper getLoginHelper() {

        return fLoginHelper;
    }
}
