// Stand-in for Realm (its native core can't run on the JVM): conditions over one class's objects, read by reflection; AND binds tighter than OR.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final List<RealmObject> objects;
    private final Function<RealmObject, E> view;
    /** Open groups, innermost first; a group is a list of OR-ed lists of AND-ed conditions. */
    private final Deque<List<List<Predicate<RealmObject>>>> groups = new ArrayDeque<>();

    RealmQuery(List<RealmObject> objects, Function<RealmObject, E> view) {
        this.objects = objects;
        this.view = view;
        beginGroup();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> !sameNumber(v, value));
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, v -> v != null && ((Date) v).after(value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v != null && !v.toString().isEmpty());
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<RealmObject>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        }
        List<List<Predicate<RealmObject>>> group = groups.pop();
        current().add(object -> matches(group, object));
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public long count() {
        return find().size();
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : find()) {
            found.add(view.apply(object));
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        List<RealmObject> found = find();
        return found.isEmpty() ? null : view.apply(found.get(0));
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        List<RealmObject> found = find();
        Comparator<Object> order = Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b));
        found.sort((a, b) -> order.compare(value(a, fieldName), value(b, fieldName)));
        if (sortOrder == Sort.DESCENDING) {
            java.util.Collections.reverse(found);
        }
        List<E> sorted = new ArrayList<>();
        for (RealmObject object : found) {
            sorted.add(view.apply(object));
        }
        return new RealmResults<>(sorted);
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> condition) {
        current().add(object -> condition.test(value(object, fieldName)));
        return this;
    }

    private List<Predicate<RealmObject>> current() {
        List<List<Predicate<RealmObject>>> group = groups.peek();
        return group.get(group.size() - 1);
    }

    private List<RealmObject> find() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup()");
        }
        List<RealmObject> found = new ArrayList<>();
        for (RealmObject object : objects) {
            if (matches(groups.peek(), object)) {
                found.add(object);
            }
        }
        return found;
    }

    private static boolean matches(List<List<Predicate<RealmObject>>> group, RealmObject object) {
        for (List<Predicate<RealmObject>> all : group) {
            boolean match = true;
            for (Predicate<RealmObject> condition : all) {
                match &= condition.test(object);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static Object value(RealmObject object, String fieldName) {
        return BaseRealm.get(object, BaseRealm.field(object.getClass(), fieldName));
    }

    private static boolean sameNumber(Object stored, Integer value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        return ((Number) stored).longValue() == value.longValue();
    }
}
