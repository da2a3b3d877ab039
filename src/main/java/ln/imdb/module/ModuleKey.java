/*
 * Identifies a module by a model key plus an Int32 module ID, with equality, hashing and ordering
 * all based on both parts. toString writes the form "modelKey.id", and the string constructor
 * splits text of that shape at its last dot.
 */
package ln.imdb.module;

import java.io.Serializable;

import ln.base_data.num.Int32;
import ln.base_data.text.VarChar;
import ln.imdb.ModuleIMDB;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

public final class ModuleKey implements Comparable<ModuleKey>, Serializable {

	private final ModelKey modelKey;
	private final Int32 moduleID;

	public ModuleKey(ModelKey modelKey, Int32 moduleID) {
		this.modelKey = modelKey;
		this.moduleID = moduleID;
	}

	/**
	 * For "a.b.7" the text "7" is converted to the ID and "a.b" becomes the model key. With no
	 * dot, the base module ID string is converted instead and the whole string is the model key.
	 * If the converted ID is NIL, the whole input string becomes the model key and the base module
	 * ID is used, so "a.b.x" keeps its last dot inside the model key.
	 */
	public ModuleKey(String stringKey) throws WrongCharacterException {
		int lastIndexOf = stringKey.lastIndexOf('.');

		Int32 moduleID = (Int32) Int32.TYPE.convert(VarChar.valueOf(lastIndexOf >= 0 ? stringKey.substring(lastIndexOf + 1)
				: ModuleIMDB.BASE_MODULE_ID_STRING));
		ModelKey modelKey;
		if (moduleID.isNIL()) {
			moduleID = ModuleIMDB.BASE_MODULE_ID;
			modelKey = new ModelKey(stringKey);
		} else {
			modelKey = new ModelKey(lastIndexOf >= 0 ? stringKey.substring(0, lastIndexOf) : stringKey);
		}

		this.modelKey = modelKey;
		this.moduleID = moduleID;
	}

	public ModelKey getModelKey() {
		return modelKey;
	}

	public Int32 getModuleID() {
		return moduleID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ModuleKey)) return false;

		ModuleKey key = (ModuleKey) o;

		if (!modelKey.equals(key.modelKey)) return false;
		if (!moduleID.equals(key.moduleID)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = modelKey.hashCode();
		result = 31 * result + moduleID.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return modelKey.toString() + '.' + moduleID.intValue();
	}

	/**
	 * Sorts by model key and compares module IDs only when the model keys tie.
	 */
	@Override
	public int compareTo(@NotNull ModuleKey o) {
		int modelKeyCompareResult = modelKey.compareTo(o.getModelKey());
		if (modelKeyCompareResult != 0) return modelKeyCompareResult;

		return moduleID.compareTo(o.getModuleID());
	}
}
