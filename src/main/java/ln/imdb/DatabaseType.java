/*
 * Two database access kinds, write and read, each carrying a fixed German UI label that getLabel
 * returns.
 */
package ln.imdb;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public enum DatabaseType {

  WRITE(UIText.DE("Datenbank mit Schreibzugriff")),
  READ(UIText.DE("Datenbank mit Lesezugriff")),

  ;

  private final UIText label;

  DatabaseType(final @NotNull UIText pLabel) {
    label = pLabel;
  }

  public @NotNull UIText getLabel() {
    return label;
  }

}
