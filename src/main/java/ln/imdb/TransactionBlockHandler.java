/*
 * Builds the exception for a failed transaction write, and as a side effect tries to put the
 * transaction's module into a block state. blockFurtherWriteTransactions uses BLOCK_WRITE and
 * blockFurtherTransactions uses BLOCK_ALL. The German message names the transaction, its
 * revision's last change time and the module key. If setting the block state fails, that failure
 * is logged and a shorter message that makes no blocking claim is used. The exceptions are
 * returned, not thrown, so callers must throw them.
 */
package ln.imdb;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.base_log.Logger;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public final class TransactionBlockHandler {

    private TransactionBlockHandler() {
        // Throwing here also makes reflective instantiation fail.
        throw new IllegalStateException("utility class");
    }

    public static DatabaseException blockFurtherWriteTransactions(Transaction transaction, Exception cause) {
        // The revision's legacy long timestamp is converted to UTC to fill the %2 placeholder.
        UTC instant = TimeUtil.legacyLongToUTC(transaction.getRevision().getLastChangeTime());
        UIText message_de = (UIText) UIText.textDE("Fehler beim Schreiben der Transaktion '%1' vom %2! Weitere Schreibtransaktionen auf der Datenbank '%3' wurden gesperrt!")
                .param("%1", Text.safeValueOf(transaction.getName()))
                .param("%2", instant)
                .param("%3", Text.safeValueOf(transaction.getIMDB().getModuleKey().toString()))
                .build();
        // This prepared message is used only if the block state is actually set.
        return createBlockException(transaction, cause, DatabaseStates.DatabaseBlockState.BLOCK_WRITE, message_de);
    }

    public static DatabaseException blockFurtherTransactions(Transaction transaction, Exception cause) {
        UTC instant = TimeUtil.legacyLongToUTC(transaction.getRevision().getLastChangeTime());
        UIText message_de = (UIText) UIText.textDE("Fehler beim Schreiben der Transaktion '%1' vom %2! Weitere Transaktionen auf der Datenbank '%3' wurden gesperrt!")
                .param("%1", Text.safeValueOf(transaction.getName()))
                .param("%2", instant)
                .param("%3", Text.safeValueOf(transaction.getIMDB().getModuleKey().toString()))
                .build();
        return createBlockException(transaction, cause, DatabaseStates.DatabaseBlockState.BLOCK_ALL, message_de);
    }

    private static DatabaseException createBlockException(Transaction transaction, Exception cause, DatabaseStates.DatabaseBlockState blockState, @NotNull UIText message_de) {
        UIText error;
        // The outcome of the state change picks the message, so the text never claims a block that
        // did not take effect.
        if (trySetBlockState(transaction.getIMDB(), blockState)) {
            error = message_de;
        } else {
            UTC instant = TimeUtil.legacyLongToUTC(transaction.getRevision().getLastChangeTime());
            error = (UIText) UIText.textDE("Fehler beim Schreiben der Transaktion '%1' vom %2!")
                    .param("%1", Text.safeValueOf(transaction.getName()))
                    .param("%2", instant)
                    .build();
        }
        // The original cause is kept as the cause of the returned exception.
        return new DatabaseException(error, cause);
    }

    private static boolean trySetBlockState(ModuleIMDB imdb, DatabaseStates.DatabaseBlockState blockState) {
        boolean consistency = true;
        try {
            imdb.getStateManager().setBlockState(blockState);
        } catch (DatabaseException databaseException) {
            Logger.fatal(databaseException);
            // Only a DatabaseException from setBlockState is caught and logged here; other
            // exception types propagate to the caller.
            consistency = false;
        }
        return consistency;
    }

}
