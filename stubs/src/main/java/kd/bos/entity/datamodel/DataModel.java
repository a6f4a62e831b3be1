// Stand-in for the host platform: a data model over one bill object.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataModel implements IDataModel {

    private final DynamicObject bill;

    public DataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int row) {
        return getEntryRowEntity(entryOf(name), row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        // Only stores the value, whereas the platform's setValue also raises the change event to
        // form plugins.
        bill.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        getEntryRowEntity(entryOf(name), row).set(name, value);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /**
     * Empty here, whereas on the platform it starts a phase in which setValue raises no change
     * events.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return bill.getDynamicObjectType();
    }

    /** The entry that holds the field; itementry, where the form algorithms read lines, for a field no row has yet. */
    private String entryOf(String name) {
        return getDataEntityType().getEntryTypes().entrySet().stream()
                .filter(e -> e.getValue().getProperties().contains(name)).map(e -> e.getKey())
                .findFirst().orElse("itementry");
    }
}
