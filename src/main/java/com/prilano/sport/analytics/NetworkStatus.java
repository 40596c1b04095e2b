/*
 * Network states; toString returns the lowercase report text, such as online.
 */
package com.prilano.sport.analytics;

public enum NetworkStatus {
    ONLINE ("online"),
    OFFLINE ("offline");

    String _status;

    NetworkStatus(String status) {
        _status = status;
    }

    public String toString() {
        return _status;
    }
}
