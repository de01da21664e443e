// Stand-in for Realm Java: an in-memory store kept for the life of the process and shared by all Realm instances.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> TABLES = new LinkedHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private Realm() {
    }

    public static void init(Context context) {
        // nothing to open: the data is kept in memory
    }

    /**
     * The configuration, allowWritesOnUiThread included, is ignored in this stub, whereas Realm
     * keeps it as the default for getDefaultInstance.
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    public static synchronized Realm getDefaultInstance() {
        // Each call builds a fresh instance with no thread check. Realm instead returns a cached
        // instance per thread and throws when an instance is used from another thread.
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        // This is one global reentrant lock, so a nested begin on the same thread succeeds here,
        // while Realm throws IllegalStateException when a transaction is already in progress.
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a transaction.");
        }
        WRITE_LOCK.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    public void insertOrUpdate(RealmObject object) {
        // No transaction is required here, nor for the deletes below. Realm throws
        // IllegalStateException for any write made outside a write transaction.
        manage(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        // Unmanaged and deleted objects are copied too, whereas Realm's copyFromRealm throws
        // IllegalArgumentException for them.
        List<E> copies = new ArrayList<>();
        synchronized (TABLES) {
            for (E object : objects) {
                copies.add(copy(object));
            }
        }
        return copies;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (TABLES) {
            List<RealmObject> table = table(clazz);
            Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.addAll(table);
            table.clear();
            unlink(gone);
        }
    }

    public void deleteAll() {
        synchronized (TABLES) {
            for (List<RealmObject> table : TABLES.values()) {
                for (RealmObject row : table) {
                    row.managed = false;
                    row.deleted = true;
                }
                table.clear();
            }
        }
    }

    /**
     * Instances stay usable after close here, while Realm throws IllegalStateException when a
     * closed instance is used.
     */
    @Override
    public void close() {
        // the data stays for the other instances
    }

    // ---- the store ----

    static Set<Class<? extends RealmObject>> storedClasses() {
        Set<Class<? extends RealmObject>> classes = new LinkedHashSet<>();
        synchronized (TABLES) {
            for (Class<?> clazz : TABLES.keySet()) {
                classes.add(clazz.asSubclass(RealmObject.class));
            }
        }
        return classes;
    }

    static <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (TABLES) {
            List<E> rows = new ArrayList<>();
            for (RealmObject row : table(clazz)) {
                rows.add(clazz.cast(row));
            }
            return rows;
        }
    }

    /** Upserts by primary key (or appends) and returns the stored object; nested objects go to their own tables. */
    @SuppressWarnings("unchecked")
    static <E> E manage(E object) {
        RealmObject source = (RealmObject) object;
        synchronized (TABLES) {
            RealmObject target = source;
            if (!source.managed) {
                List<RealmObject> table = table(source.getClass());
                Field key = primaryKey(source.getClass());
                target = null;
                if (key != null) {
                    Object id = get(key, source);
                    for (RealmObject row : table) {
                        if (Objects.equals(get(key, row), id)) {
                            target = row;
                            break;
                        }
                    }
                }
                if (target == null) {
                    target = newInstance(source.getClass());
                    target.managed = true;
                    table.add(target);
                }
            }
            copyFields(source, target, true);
            return (E) target;
        }
    }

    static void remove(RealmObject object) {
        if (!object.managed) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        synchronized (TABLES) {
            List<RealmObject> table = table(object.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
            Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
            gone.add(object);
            unlink(gone);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = TABLES.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            TABLES.put(clazz, table);
        }
        return table;
    }

    /** Marks the objects deleted and drops every link to them from the stored objects. */
    private static void unlink(Set<RealmObject> gone) {
        for (RealmObject object : gone) {
            object.managed = false;
            object.deleted = true;
        }
        for (List<RealmObject> table : TABLES.values()) {
            for (RealmObject row : table) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(field, row);
                    if (value instanceof RealmObject && gone.contains(value)) {
                        set(field, row, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        RealmObject source = (RealmObject) object;
        RealmObject copy = newInstance(source.getClass());
        copyFields(source, copy, false);
        return (E) copy;
    }

    @SuppressWarnings("unchecked")
    private static void copyFields(RealmObject source, RealmObject target, boolean managed) {
        for (Field field : fields(source.getClass())) {
            Object value = get(field, source);
            if (value == null && managed && field.getType() == RealmList.class) {
                value = new RealmList<>(); // a stored object's list is never null, as in Realm
            }
            if (value instanceof RealmObject) {
                value = managed ? manage(value) : copy(value);
            } else if (value instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object item : (RealmList<Object>) value) {
                    items.add(item instanceof RealmObject ? (managed ? manage(item) : copy(item)) : item);
                }
                Object current = get(field, target);
                RealmList<Object> list = managed && current instanceof RealmList && ((RealmList<Object>) current).managed
                        ? (RealmList<Object>) current : new RealmList<>();
                list.managed = managed;
                list.replaceWith(items);
                value = list;
            }
            set(field, target, value);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            List<Field> fields = FIELDS.get(clazz);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                                || field.isAnnotationPresent(Ignore.class)) {
                            continue;
                        }
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
                FIELDS.put(clazz, fields);
            }
            return fields;
        }
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }
}
