package ln.imdb.snapshot.api;

import ln.base_binding.object.ObjectProperty;

/**
 * Type whose superclass is kept in an observable property.
 */
public interface SuperClassOwner extends Type {

    ObjectProperty<? extends SuperClassOwner> propSuperClass();

}
