// Stand-in for the host platform's main entity type (a form's or bill's entity).
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
