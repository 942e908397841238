/* Stand-in for the platform's IComplexProperty: a property whose value is another entity object. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    /** Type of the referenced object. */
    IDataEntityType getComplexType();
}
