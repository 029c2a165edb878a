// Host stand-in (Kingdee platform): the data model of a form: values by field and row, change events, entry rows.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IBillModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Consumer<PropertyChangedArgs> changeListener;
    private int initLevel;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entity, Consumer<PropertyChangedArgs> changeListener) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.changeListener = changeListener;
    }

    /** New data: boolean fields false, entries empty, the defaults of the metadata. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        defaults(dataEntity, type);
        Metadata.defaults(type.getName()).forEach((key, value) -> dataEntity.set(key, convert(type, key, value)));
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        dataEntity = Store.load(type.getName(), pk);
        dataChanged = false;
    }

    private static void defaults(DynamicObject obj, DynamicObjectType type) {
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            if ("boolean".equals(field.getValue())) {
                obj.set(field.getKey(), Boolean.FALSE);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    private DynamicObject target(String key, int row) {
        String entry = type.getEntryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private DynamicObjectType typeOf(String key) {
        String entry = type.getEntryOf(key);
        return entry == null ? type : type.getEntries().get(entry);
    }

    @Override
    public Object getValue(String key) {
        String entry = type.getEntryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = type.getEntryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object newValue = convert(typeOf(key), key, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        dataChanged = true;
        if (initLevel == 0 && !same(oldValue, newValue) && changeListener != null) {
            changeListener.accept(new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(target, row, oldValue, newValue)}));
        }
    }

    private static Object convert(DynamicObjectType type, String key, Object value) {
        String fieldType = type.getFieldType(key);
        String refEntity = type.getRefEntity(key);
        if (value == null || "".equals(value) && refEntity != null) {
            return fieldType.startsWith("mulbasedata") ? new DynamicObjectCollection(new DynamicObjectType(key, null)) : null;
        }
        if (fieldType.startsWith("basedata") && !(value instanceof DynamicObject)) {
            return Store.load(refEntity, value);
        }
        if (fieldType.startsWith("mulbasedata") && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key, null));
            for (Object pk : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                rows.addNew().set("fbasedataid", pk instanceof DynamicObject ? pk : Store.load(refEntity, pk));
            }
            return rows;
        }
        if ("decimal".equals(fieldType) && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (type.getFields().containsKey(key) && "text".equals(fieldType) && value instanceof Number) {
            // a declared text field keeps the text of a number
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The rows become the entry's rows. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataEntity.set(rows.getDynamicObjectType().getName(), rows);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        defaults(row, rows.getDynamicObjectType());
        row.set("seq", rows.size());
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
            for (int f = 0; f < setter.getFields().size() && f < setter.getRows().get(i).length; f++) {
                String field = setter.getFields().get(f);
                row.set(field, convert(row.getDataEntityType(), field, setter.getRows().get(i)[f]));
            }
        }
        return indexes;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
