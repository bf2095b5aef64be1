// Stand-in for Realm Java's Realm (the object database): one in-memory store shared by every
// instance in the process, one table of objects per model class. The store keeps the very
// instances it is given (copyToRealm of a new object stores that object), so an object the app
// holds stays the stored one, @Ignore fields included. Queries run on the fields by reflection.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Guards the store; a write transaction holds it from begin to commit. */
    static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    /** Bumped by every write, so that results know when to run their query again. */
    static volatile int version;
    /** The default realm file's folder: a new one (new app data) starts an empty store. */
    private static volatile String path;
    private static Thread writer;
    private static Map<Class<?>, List<RealmObject>> snapshot;
    private static List<RealmObject> added;
    private static final Map<Class<?>, List<Field>> fields = new ConcurrentHashMap<>();

    public static void init(Context context) {
        LOCK.lock();
        try {
            String dir = context.getFilesDir().getAbsolutePath();
            if (!dir.equals(path)) {
                clear();
                path = dir;
            }
        } finally {
            LOCK.unlock();
        }
    }

    public static Realm getDefaultInstance() {
        if (path == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // Each call here gives a new, separate instance. Realm instead hands out one
        // reference-counted instance per thread, which only closes after as many close() calls as
        // getDefaultInstance() calls.
        return new Realm();
    }

    private boolean closed;

    private Realm() {
    }

    /** Closes this instance, which may not be used again; other instances stay open. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Only the closed flag is checked here. Realm also throws IllegalStateException when an
     * instance is used from a thread other than the one that opened it, and this stub does not.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void beginTransaction() {
        checkOpen();
        LOCK.lock();
        if (writer == Thread.currentThread()) {
            LOCK.unlock();
            throw new IllegalStateException("Nested transactions are not allowed.");
        }
        writer = Thread.currentThread();
        snapshot = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        added = new ArrayList<>();
    }

    public void commitTransaction() {
        checkInTransaction();
        end();
    }

    /** Undoes the objects stored and deleted since begin (not field changes). */
    private void cancelTransaction() {
        // This method is private here, so the only way to cancel is a failing executeTransaction.
        // In Realm, cancelTransaction is public and can be called directly.
        checkInTransaction();
        tables.clear();
        tables.putAll(snapshot);
        for (RealmObject o : added) {
            o.managed = false;
        }
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject o : table) {
                o.deleted = false;
            }
        }
        end();
    }

    private void end() {
        writer = null;
        snapshot = null;
        added = null;
        version++;
        LOCK.unlock();
    }

    private static void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** An unmanaged copy of a stored object, with copies of the objects it links to. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (!object.managed || object.deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        E copy = (E) newInstance(object.getClass());
        for (Field f : fields(object.getClass())) {
            Object value = get(f, object);
            if (value instanceof RealmObject) {
                value = copyFromRealm((RealmObject) value);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (RealmObject o : (RealmList<RealmObject>) value) {
                    list.add(copyFromRealm(o));
                }
                value = list;
            }
            set(f, copy, value);
        }
        return copy;
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return store(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return store(object, true);
    }

    public void insert(RealmObject object) {
        store(object, false);
    }

    public void insertOrUpdate(RealmObject object) {
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        return store(newInstance(clazz), false);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = newInstance(clazz);
        set(primaryKey(clazz), object, primaryKeyValue);
        return store(object, false);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            remove(new ArrayList<>(table));
        }
    }

    public void deleteAll() {
        checkInTransaction();
        clear();
    }

    private static void clear() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject o : table) {
                o.deleted = true;
            }
        }
        tables.clear();
        version++;
    }

    /**
     * Stores an object not yet stored, and the objects it links to. With a primary key already
     * stored, update copies the object's stored fields onto the stored one and returns that.
     */
    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E store(E object, boolean update) {
        checkInTransaction();
        if (object.managed) {
            return object;
        }
        E target = object;
        Field key = primaryKey(object.getClass());
        if (key != null) {
            Object value = get(key, object);
            for (RealmObject o : table(object.getClass())) {
                if (Objects.equals(get(key, o), value)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                    target = (E) o;
                }
            }
        }
        if (target == object) {
            table(object.getClass()).add(object);
            object.managed = true;
            added.add(object);
            version++;
        }
        for (Field f : fields(object.getClass())) {
            Object value = get(f, object);
            if (value instanceof RealmObject) {
                value = store((RealmObject) value, update);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = (RealmList<RealmObject>) value;
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, store(list.get(i), update));
                }
            }
            set(f, target, value);
        }
        return target;
    }

    /** Deletes stored objects; links to them become null and lists drop them, as in Realm. */
    static void remove(Collection<? extends RealmObject> objects) {
        checkInTransaction();
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(objects);
        for (RealmObject o : gone) {
            o.deleted = true;
        }
        for (List<RealmObject> table : tables.values()) {
            table.removeIf(gone::contains);
            for (RealmObject o : table) {
                for (Field f : fields(o.getClass())) {
                    Object value = get(f, o);
                    if (value instanceof RealmObject && gone.contains(value)) {
                        set(f, o, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    }
                }
            }
        }
        version++;
    }

    /** A copy of the stored objects of one class, in the order they were stored. */
    static List<RealmObject> rows(Class<?> clazz) {
        LOCK.lock();
        try {
            return new ArrayList<>(table(clazz));
        } finally {
            LOCK.unlock();
        }
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    /** The stored fields of a model class: not static, not transient, not @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> list = fields.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isAnnotationPresent(Ignore.class) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            fields.put(clazz, list);
        }
        return list;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz, e);
        }
    }
}
