// Stand-in for the host platform: the event of a changed field on a form.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final Property property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String propertyName, ChangeData... changeSet) {
        this.property = new Property(propertyName);
        this.changeSet = changeSet;
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    /** The changed property. */
    public static class Property {

        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
