// Stand-in for the host platform's property of a data entity: here only its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
