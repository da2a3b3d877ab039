/*
 * Immutable bundle of a module's ID, class binary, owner record and its module and schema meta
 * information. The constructor requires both meta objects to name the same schema and throws
 * IllegalArgumentException otherwise.
 */
package ln.imdb;

import ln.base_data.num.Int32;
import ln.base_data.other.Binary;

public class ModuleIMDBInformation {

    private final Int32 moduleID;
    private final Binary classes;
    private final OwnerInformation ownerInformation;
    private final ModuleMetaInformation moduleMetaInformation;
    private final SchemaMetaInformation schemaMetaInformation;

    public ModuleIMDBInformation(Int32 moduleID, Binary classes, OwnerInformation ownerInformation, ModuleMetaInformation moduleMetaInformation, SchemaMetaInformation schemaMetaInformation) {
        this.moduleID = moduleID;
        this.classes = classes;
        this.ownerInformation = ownerInformation;
        this.moduleMetaInformation = moduleMetaInformation;
        this.schemaMetaInformation = schemaMetaInformation;

        // The check runs after the fields are assigned, but a mismatch still fails construction,
        // so no mismatched instance is returned. A null meta argument throws NullPointerException
        // here. Schemas are compared with Identifier.equals.
        if(!moduleMetaInformation.getSchema().equals(schemaMetaInformation.getSchema())) {
            throw new IllegalArgumentException("Meta information should be of same schema!");
        }
    }


    public ModuleMetaInformation getModuleMetaInformation() {
        return moduleMetaInformation;
    }

    public SchemaMetaInformation getSchemaMetaInformation() {
        return schemaMetaInformation;
    }

    public Int32 getModuleID() {
        return moduleID;
    }

    public Binary getClasses() {
        return classes;
    }

    public OwnerInformation getOwnerInformation() {
        return ownerInformation;
    }
}
