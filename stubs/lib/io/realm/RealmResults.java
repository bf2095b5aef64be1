// Stand-in for Realm Java's RealmResults: a live, read-only list over a query. It runs the
// query again after every write to the store, so it always shows the stored objects that match.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sort;
    /** The store version and the rows the query gave then. */
    private volatile Object[] cache;

    RealmResults(RealmQuery<E> query, String sortField, Sort sort) {
        this.query = query;
        this.sortField = sortField;
        this.sort = sort;
    }

    @SuppressWarnings("unchecked")
    private List<E> rows() {
        int now = Realm.version;
        Object[] c = cache;
        if (c == null || (int) c[0] != now) {
            c = new Object[]{now, query.run(sortField, sort)};
            cache = c;
        }
        return (List<E>) c[1];
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the results as they are now, whatever is written meanwhile. */
    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    public E first() {
        List<E> now = rows();
        if (now.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return now.get(0);
    }

    public RealmResults<E> sort(String field, Sort sortOrder) {
        return new RealmResults<>(query, field, sortOrder);
    }

    /** Deletes every object in the results; only inside a write transaction. */
    public boolean deleteAllFromRealm() {
        List<E> now = new ArrayList<>(rows());
        Realm.remove(now);
        return !now.isEmpty();
    }
}
