/*
 * Root view that lists module IMDB information, finds one by id, and makes a class-loader delegate
 * for an id.
 */
package ln.imdb;

import java.util.Collection;

import ln.base_data.num.Int32;

public interface BaseIMDBRoot extends IMDBRoot {

    Collection<ModuleIMDBInformation> getModuleInformations(boolean userSorting);

    ModuleIMDBInformation getModuleInformation(Int32 id);

    ClassLoaderDelegate createClassLoaderDelegate(Int32 id);
}
