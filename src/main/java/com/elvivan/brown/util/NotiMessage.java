/*
 * Serializable holder of a message text and a long time value, both changeable after construction.
 * toString returns only the text, so wherever the object is turned into a string just the message
 * appears.
 */
package com.elvivan.brown.util;

import java.io.Serializable;

public class NotiMessage implements Serializable {

    private static final long serialVersionUID = -1969304317609382359L;

    private String fMessage;
    private long fTime;

    public NotiMessage(String message, long time) {

        fMessage = message;
        fTime = time;
    }

    public String getMessage() {

        return fMessage;
    }

    public void setMessage(String message) {

        fMessage = message;
    }

    public long getTime() {

        return fTime;
    }

    public void setTime(long time) {

        fTime = time;
    }

    @Override
    public String toString() {

        return fMessage;
    }
}
