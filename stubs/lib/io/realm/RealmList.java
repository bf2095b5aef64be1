// Stand-in for Realm Java's RealmList: a list field of stored objects; storing its owner stores
// its elements too.
package io.realm;

import java.util.ArrayList;

public class RealmList<E extends RealmObject> extends ArrayList<E> {
    public RealmList() {
    }
}
