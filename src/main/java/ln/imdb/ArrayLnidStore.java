/*
 * Holds persistent objects by LNID in two plain arrays, one for negative and one for positive
 * LNIDs. The abstract base turns an LNID into an array index and picks the getter, and
 * resizeArrays swaps in bigger arrays while keeping each entry at its index.
 */
package ln.imdb;

import ln.imdb.persistent.PersistentObject;

final class ArrayLnidStore extends LnidObjectStore  {

	private PersistentObject<?>[] negativeObjects;

	private PersistentObject<?>[] positiveObjects;

	@Override
	PersistentObject<?> getLowObject(int index) {
		return negativeObjects[index];
	}

	@Override
	PersistentObject<?> getHighObject(int index) {
		return positiveObjects[index];
	}

	@Override
	int getNegativeCapacity() {
		// A store that was never resized reports zero capacity instead of failing on the null
		// array.
		return negativeObjects == null ? 0 : negativeObjects.length;
	}

	@Override
	int getPositiveCapacity() {
		return positiveObjects == null ? 0 : positiveObjects.length;
	}

	@Override
	public PersistentObject<?> setObject(int lnid, PersistentObject<?> object) {
		int index = toIndex(lnid);
		// Negative LNIDs are offset by firstLnid, so with firstLnid -5 LNID -5 sits in slot 0.
		// Positive LNIDs use the LNID itself, which leaves slot 0 of positiveObjects unused.
		PersistentObject<?>[] array = lnid < 0 ? negativeObjects : positiveObjects;
		PersistentObject<?> oldObject = array[index];
		array[index] = object;

		return oldObject;
	}

	@Override
	void resizeArrays(int negativeCapacity, int positiveCapacity) {
		negativeObjects = copyResized(negativeObjects, negativeCapacity);
		positiveObjects = copyResized(positiveObjects, positiveCapacity);
	}

	/**
	 * Old entries land at the same indices, so LNIDs keep their slots across a resize. A null
	 * source, as on first sizing, gives an all-null array.
	 */
	private static PersistentObject<?>[] copyResized(PersistentObject<?>[] objects, int capacity) {
		PersistentObject<?>[] newArray = new PersistentObject<?>[capacity];
		if (objects != null){
			System.arraycopy(objects, 0, newArray, 0, objects.length);
		}
		return newArray;
	}

}
