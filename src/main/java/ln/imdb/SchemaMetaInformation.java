/*
 * Immutable pair of the builder class name text and a schema identifier; ModuleIMDBInformation
 * requires this schema to equal the module meta information's schema.
 */
package ln.imdb;

import ln.base_data.text.Identifier;
import ln.base_data.text.Text;

public class SchemaMetaInformation {
    private final Text imdbBuilderClassName;
    private final Identifier schema;

    public SchemaMetaInformation(Text imdbBuilderClassName, Identifier schema) {
        this.imdbBuilderClassName = imdbBuilderClassName;
        this.schema = schema;
    }

    public Text getImdbBuilderClassName() {
        return imdbBuilderClassName;
    }

    public Identifier getSchema() {
        return schema;
    }
}
