// Stand-in for Realm Java's RealmQuery: conditions on the stored fields of one model class
// (a field name, or a link path such as "location.name"). Conditions are joined by AND; or()
// joins everything before it and everything after it by OR, as Realm does without groups;
// beginGroup()/endGroup() enclose conditions that join the rest as one.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private static final class Condition {
        final Field[] path;
        final Predicate<Object> test;

        Condition(Field[] path, Predicate<Object> test) {
            this.path = path;
            this.test = test;
        }

        boolean matches(Object o) {
            Object value = o;
            for (Field f : path) {
                value = value == null ? null : Realm.get(f, value);
            }
            return test.test(value);
        }
    }

    private final Class<E> clazz;
    /** Alternatives split by or(); each holds conditions that must all match. */
    private List<List<Condition>> alternatives = new ArrayList<>();
    /** The alternatives of the groups that enclose the open one. */
    private final Deque<List<List<Condition>>> outer = new ArrayDeque<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
        alternatives.add(new ArrayList<>());
    }

    public RealmQuery<E> beginGroup() {
        outer.push(alternatives);
        alternatives = new ArrayList<>();
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (outer.isEmpty()) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        final List<List<Condition>> group = alternatives;
        alternatives = outer.pop();
        alternatives.get(alternatives.size() - 1).add(new Condition(new Field[0], o -> matchesAny(group, o)));
        return this;
    }

    private static boolean matchesAny(List<List<Condition>> alternatives, Object o) {
        for (List<Condition> all : alternatives) {
            if (all.stream().allMatch(c -> c.matches(o))) {
                return true;
            }
        }
        return false;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, String.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(field, Date.class, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return value == null ? add(field, Long.class, Objects::isNull) : equalTo(field, (long) value);
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return equalTo(field, (long) value);
    }

    public RealmQuery<E> equalTo(String field, long value) {
        return add(field, Long.class, v -> v != null && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> notEqualTo(String field, int value) {
        return add(field, Long.class, v -> v == null || ((Number) v).longValue() != value);
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(field, Long.class, v -> v != null && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return add(field, Long.class, v -> v != null && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, Long.class, v -> v != null && ((Number) v).longValue() < value);
    }

    /** Both ends included. */
    public RealmQuery<E> between(String field, long from, long to) {
        return add(field, Long.class, v -> v != null && ((Number) v).longValue() >= from && ((Number) v).longValue() <= to);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, null, Objects::nonNull);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String field, Sort sort) {
        return new RealmResults<>(this, field, sort);
    }

    public E findFirst() {
        List<E> found = run(null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Resolves the field path and checks that the value's type fits the field, as Realm does. */
    private RealmQuery<E> add(String fieldPath, Class<?> valueType, Predicate<Object> test) {
        String[] names = fieldPath.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> c = clazz;
        for (int i = 0; i < names.length; i++) {
            path[i] = Realm.field(c, names[i]);
            c = path[i].getType();
        }
        if (valueType != null && !fits(c, valueType)) {
            throw new IllegalArgumentException("Field '" + fieldPath + "': type mismatch, a "
                    + valueType.getSimpleName() + " value for a " + c.getSimpleName() + " field.");
        }
        alternatives.get(alternatives.size() - 1).add(new Condition(path, test));
        return this;
    }

    private static boolean fits(Class<?> fieldType, Class<?> valueType) {
        if (valueType == Long.class) {
            return fieldType == int.class || fieldType == long.class || fieldType == short.class || fieldType == byte.class
                    || fieldType == Integer.class || fieldType == Long.class || fieldType == Short.class || fieldType == Byte.class;
        }
        return fieldType == valueType;
    }

    @SuppressWarnings("unchecked")
    List<E> run(String sortField, Sort sort) {
        // Running a query checks neither whether a Realm is closed nor which thread it runs on.
        // Realm's findAll and findFirst throw IllegalStateException once their Realm is closed or
        // when called from another thread.
        List<E> found = new ArrayList<>();
        for (RealmObject o : Realm.rows(clazz)) {
            if (matchesAny(alternatives, o)) {
                found.add((E) o);
            }
        }
        if (sortField != null) {
            Field f = Realm.field(clazz, sortField);
            Comparator<E> order = Comparator.comparing(o -> (Comparable<Object>) Realm.get(f, o),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            Collections.sort(found, sort == Sort.DESCENDING ? order.reversed() : order);
        }
        return found;
    }
}
