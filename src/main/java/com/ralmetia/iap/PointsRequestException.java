/*
 * Checked exception for failed points requests, with or without a message.
 */
package com.ralmetia.iap;

public final class PointsRequestException extends Exception {
    public PointsRequestException() { }
    public PointsRequestException(String message) {
        super(message);
    }
}
