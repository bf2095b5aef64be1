// Stand-in for the Facebook SDK's LoggingBehavior (sign-in, not served).
package com.facebook;

public enum LoggingBehavior {
    REQUESTS
}
