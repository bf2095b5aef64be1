// Stand-in for Realm Java's RealmObject: the base of every stored model class. The store keeps
// the very instance, so a stored ("managed") object is the one the app holds.
package io.realm;

public abstract class RealmObject {
    /** Set once the object is in the store; stays set after it is deleted, as with Realm. */
    transient boolean managed;
    transient boolean deleted;

    /** Removes this stored object; only inside a write transaction. */
    public final void deleteFromRealm() {
        if (!managed || deleted) {
            throw new IllegalStateException("Object malformed: missing object in Realm");
        }
        Realm.remove(java.util.Collections.singletonList(this));
    }

    /** False once the object has been deleted; an object never stored is valid. */
    public final boolean isValid() {
        return !deleted;
    }

    public static boolean isValid(RealmObject object) {
        return object != null && object.isValid();
    }
}
