// Stand-in for Realm Java's Sort: the order of sorted results.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
