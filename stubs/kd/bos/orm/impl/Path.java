/*
 * Part of the platform stand-in's data layer (no platform counterpart): a dotted field path of an
 * entity ("billno", "material.number", "entryentity.qty", "org_id", "entryentity.id",
 * "mulfield.number"), checked against the metadata once and then read from loaded objects.
 * Paths go through basedata into the referenced entity and through entries (and multi-select
 * basedata) into their rows; read on an object, a path through a collection gives one value per
 * row, unless a row of that collection is bound (one row of a flattened query).
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public final class Path {

    private static final String ID_SUFFIX = "_id";
    private static final String MUL_REF = "fbasedataid";

    private enum Kind { VALUE, REF, REF_ID, ROWS }

    private static final class Step {
        final Kind kind;
        final DynamicProperty prop;

        Step(Kind kind, DynamicProperty prop) {
            this.kind = kind;
            this.prop = prop;
        }
    }

    private final String text;
    private final List<Step> steps = new ArrayList<>();

    private Path(String text) {
        this.text = text;
    }

    private static final Map<DynamicObjectType, Map<String, Path>> CACHE = new ConcurrentHashMap<>();

    /** The path on type; an unknown field is an error naming the entity. */
    public static Path of(DynamicObjectType type, String text) {
        Map<String, Path> known = CACHE.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        Path p = text == null ? null : known.get(text);
        if (p == null) {
            p = parse(type, text);
            known.put(text, p);
        }
        return p;
    }

    private static Path parse(DynamicObjectType type, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty field name on entity " + type.getName());
        }
        Path path = new Path(text.trim());
        String[] segs = path.text.split("\\.", -1);
        DynamicObjectType cur = type;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i].trim();
            boolean last = i == segs.length - 1;
            if (cur == null) {
                throw unknown(type, text);
            }
            DynamicProperty p = cur.getProperty(seg);
            if (p == null && path.lastIsMulRows()) {
                // "mulfield.number" reads through the row's reference
                DynamicProperty ref = cur.getProperty(MUL_REF);
                path.steps.add(new Step(Kind.REF, ref));
                cur = ((DynamicComplexProperty) ref).getComplexType();
                p = cur.getProperty(seg);
            }
            if (p == null) {
                DynamicProperty ref = refOfIdName(cur, seg);
                if (ref != null && last) {
                    path.steps.add(new Step(Kind.REF_ID, ref));
                    break;
                }
                throw unknown(type, text);
            }
            if (p instanceof DynamicCollectionProperty) {
                path.steps.add(new Step(Kind.ROWS, p));
                cur = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof DynamicComplexProperty) {
                path.steps.add(new Step(Kind.REF, p));
                if (!last) {
                    if ("id".equalsIgnoreCase(segs[i + 1].trim()) && i + 1 == segs.length - 1) {
                        // "<basedata>.id" is the stored id, whether or not the entity has metadata
                        path.steps.set(path.steps.size() - 1, new Step(Kind.REF_ID, p));
                        break;
                    }
                    cur = ((DynamicComplexProperty) p).getComplexType();
                }
            } else {
                if (!last) {
                    throw unknown(type, text);
                }
                path.steps.add(new Step(Kind.VALUE, p));
            }
        }
        return path;
    }

    private boolean lastIsMulRows() {
        if (steps.isEmpty()) {
            return false;
        }
        Step s = steps.get(steps.size() - 1);
        return s.kind == Kind.ROWS && s.prop instanceof MulBasedataProp;
    }

    private static DynamicProperty refOfIdName(DynamicObjectType type, String seg) {
        if (seg.length() <= ID_SUFFIX.length() || !seg.toLowerCase().endsWith(ID_SUFFIX)) {
            return null;
        }
        DynamicProperty p = type.getProperty(seg.substring(0, seg.length() - ID_SUFFIX.length()));
        return p instanceof DynamicComplexProperty ? p : null;
    }

    private static IllegalArgumentException unknown(DynamicObjectType type, String text) {
        return new IllegalArgumentException("Entity " + type.getName() + " has no field " + text);
    }

    public String text() {
        return text;
    }

    /** Java type of the values read (ids are Long, text for entities with "pktype": "text"). */
    public Class<?> valueType() {
        Step last = steps.get(steps.size() - 1);
        if (last.kind == Kind.VALUE) {
            Class<?> c = last.prop.getPropertyType();
            return c == null ? Object.class : c;
        }
        if (last.kind == Kind.ROWS) {
            DynamicObjectType item = ((DynamicCollectionProperty) last.prop).getItemType();
            return last.prop instanceof MulBasedataProp
                ? EntityStore.idType((DynamicComplexProperty) item.getProperty(MUL_REF)) : EntityStore.idType(item);
        }
        return EntityStore.idType((DynamicComplexProperty) last.prop);
    }

    /** The collections the path reaches from its start through collections only, outermost first. */
    public List<DynamicCollectionProperty> ownCollections() {
        List<DynamicCollectionProperty> out = new ArrayList<>();
        for (Step s : steps) {
            if (s.kind != Kind.ROWS) {
                break;
            }
            out.add((DynamicCollectionProperty) s.prop);
        }
        return out;
    }

    /**
     * The values of the path on obj: one per row of each collection passed through (a null when
     * a collection is empty), objects as their ids. bound maps a row type to the one row to use.
     */
    public List<Object> read(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        List<Object> out = new ArrayList<>(1);
        walk(obj, 0, bound == null ? Collections.emptyMap() : bound, out);
        return out;
    }

    /** The first value of read(obj, bound), or null. */
    public Object first(DynamicObject obj, Map<DynamicObjectType, DynamicObject> bound) {
        List<Object> v = read(obj, bound);
        return v.isEmpty() ? null : v.get(0);
    }

    private void walk(Object cur, int i, Map<DynamicObjectType, DynamicObject> bound, List<Object> out) {
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        Step s = steps.get(i);
        boolean last = i == steps.size() - 1;
        switch (s.kind) {
            case VALUE:
                out.add(o.get(s.prop));
                return;
            case REF_ID:
                out.add(id(o.get(s.prop)));
                return;
            case REF:
                Object v = o.get(s.prop);
                if (last) {
                    out.add(id(v));
                } else {
                    walk(v, i + 1, bound, out);
                }
                return;
            default:
                DynamicObjectType item = ((DynamicCollectionProperty) s.prop).getItemType();
                List<DynamicObject> rows;
                if (bound.containsKey(item)) {
                    DynamicObject row = bound.get(item);
                    rows = row == null ? Collections.emptyList() : Collections.singletonList(row);
                } else {
                    Object c = o.get(s.prop);
                    rows = c == null ? Collections.emptyList() : (DynamicObjectCollection) c;
                }
                if (rows.isEmpty()) {
                    out.add(null);
                    return;
                }
                for (DynamicObject row : rows) {
                    if (!last) {
                        walk(row, i + 1, bound, out);
                    } else if (s.prop instanceof MulBasedataProp) {
                        out.add(id(row.get(MUL_REF)));
                    } else {
                        out.add(row.getPkValue());
                    }
                }
        }
    }

    /** An object, or a bare id, as the id; 0 and empty text count as no reference. */
    static Object id(Object ref) {
        Object v = Values.plain(ref);
        if ((v instanceof Number && ((Number) v).longValue() == 0L)
            || (v instanceof String && ((String) v).isEmpty())) {
            return null;
        }
        return v;
    }
}
