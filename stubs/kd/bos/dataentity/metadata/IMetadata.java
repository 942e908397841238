/* Stand-in for the platform's IMetadata: anything in the entity model that has a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    /** The name: entity number, entry key or field key. */
    String getName();
}
