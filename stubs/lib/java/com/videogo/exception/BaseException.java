package com.videogo.exception;

/**
 * Stand-in for the EZVIZ SDK's checked exception: a refused or failed request, with its error
 * code.
 */
public class BaseException extends Exception {

    public BaseException(String message, int errorCode) {
        super(message + " (" + errorCode + ")");
    }
}
