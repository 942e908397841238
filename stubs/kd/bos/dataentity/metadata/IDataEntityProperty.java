/* Stand-in for the platform's IDataEntityProperty: one property (field) of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    /** Column name in the table of the owning type. */
    String getAlias();

    /** Java type of the value (for references and collections: the object/collection class). */
    Class<?> getPropertyType();

    /** Extra table group; the stand-in keeps every column in the owning table, so always null. */
    String getTableGroup();
}
