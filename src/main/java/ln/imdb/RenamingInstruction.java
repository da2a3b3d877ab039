package ln.imdb;

import com.lucanet.base.sugar.Checks;

import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.Transaction;
import ln.imdb.underthehood.InternalModuleIMDB;

import org.jetbrains.annotations.NotNull;

public final class RenamingInstruction {
    //maxLnID is used to clear remaining objects in store
    final public int maxLnID;
    // combinations of lnID and slot of object
    final public int[] renamingList;

    public RenamingInstruction(int maxLnID, int[] renamingList) {
        this.maxLnID = maxLnID;
        this.renamingList = renamingList;
    }

    void renumberObjects(Transaction transaction, String operation, boolean flushBuffer, boolean check, @NotNull LnidObjectStore store) throws DatabaseException {
        // renamingList holds pairs (lnID, slot). For example, {7, 3, 8, 5} moves slot 3 to LnID 7
        // and slot 5 to LnID 8. An odd length overruns the array.
        for (int i = 0; i < renamingList.length; i = i + 2) {
            int lnID = renamingList[i];
            int slot = renamingList[i + 1];
            PersistentObject object = store.getObject(slot);
            Checks.checkStateNotNull(object, "no object found at slot " + slot);
            // The object gets its new LnID before the store move and before the IMDB is notified,
            // so both see the new value.
            object._ln_setLNID(lnID);
            store.moveObject(slot, lnID, check);
            ((InternalModuleIMDB) transaction.getIMDB()).lnIdChanged(slot, lnID, object);
        }
        // Objects past maxLnID are cleared (with check: checked to be gone) only when flushBuffer
        // is set.
        if (flushBuffer) {
            store.clearRemaining(operation, this.maxLnID, check);
        }
    }
}
