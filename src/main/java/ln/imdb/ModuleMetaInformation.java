/*
 * Immutable pair of a module's alias name and its schema identifier; ModuleIMDBInformation checks
 * this schema against the SchemaMetaInformation one.
 */
package ln.imdb;

import ln.base_data.text.Identifier;
import ln.base_data.text.Name;

public class ModuleMetaInformation {
    private final Name alias;
    private final Identifier schema;

    public ModuleMetaInformation(Name alias, Identifier schema) {
        this.alias = alias;
        this.schema = schema;
    }

    public Identifier getSchema() {
        return schema;
    }

    public Name getAlias() {
        return alias;
    }
}
