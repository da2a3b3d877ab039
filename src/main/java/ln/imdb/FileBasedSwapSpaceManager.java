/*
 * Keeps swapped-out field values of persistent objects as files under one directory, laid out as
 * fieldIndex_LNID/revision.swap. Writes go to the file of the current revision, reads take the
 * newest file at or below the requested revision, truncation deletes files from a revision upward,
 * and renaming moves a field's directories from one owner ID to another. Every method resolves
 * paths against the shared directory field, so a setDirectory call changes where all later
 * operations look.
 */
package ln.imdb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_io_old.FileNotDeletedException;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_log.Logger;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.txn.DirectWriteTransaction;
import ln.imdb.txn.Transaction;

public class FileBasedSwapSpaceManager extends AbstractSwapSpaceManager {

  private final static String swapDirectoryName = "swap";
  /**
   * A field index, an underscore, then a possibly negative number; only directory entries matching
   * this count as field directories.
   */
  @SuppressWarnings({"HardCodedStringLiteral"})
  private final static Pattern fieldDirectoryPattern = Pattern.compile("(\\d+)_([-]?\\d+)");

  private File directory;

  public FileBasedSwapSpaceManager(final File pDirectory) {
    directory = pDirectory;
  }

  @Override
  public void truncateSwappedData(final int pNextRevision) {
    File[] dirs = listFieldDirectories();
    for (File dir : dirs) {
      // Names that do not parse yield -1, so they survive any non-negative pNextRevision. With
      // pNextRevision 5, 5.swap and 8.swap are deleted and 4.swap is kept.
      File[] swapFiles = dir.listFiles((pFile, pString) -> parseRevisionID(pString) >= pNextRevision);

      // listFiles returns null when the field directory cannot be listed; that directory is
      // skipped.
      if (swapFiles != null) {
        for (File file : swapFiles) {
          try {
            FileSupport.deleteFile(file);
          } catch (FileNotDeletedException e) {
            // A failed deletion is only logged, and the remaining files are still processed.
            Logger.fatal(e);
          }
        }
      }
    }
  }

  @Override
  public void renameSwappedData(int pOldID, int pNewID, final PersistentObject pObject) throws DatabaseException {
    // Objects of any other PersistentObject type are left untouched.
    if (pObject instanceof DefaultPersistentObject) {
      DefaultPersistentObject object = (DefaultPersistentObject) pObject;

      for (int i = 0; i < object._ln_getFieldCount(); i++) {
        if (object._ln_isSwappedField(i)) {
          File oldFileName = new File(directory, i + "_" + pOldID);
          assert fieldDirectoryPattern.matcher(oldFileName.getName()).matches() : "invalid field directory pattern " + oldFileName.getName();
          // A swapped field that was never written has no directory, so there is nothing to move.
          if (oldFileName.exists()) {
            File newFileName = new File(directory, i + "_" + pNewID);
            assert fieldDirectoryPattern.matcher(newFileName.getName()).matches() : "invalid field directory name: " + newFileName.getName();
            moveSwapDirectory(oldFileName, newFileName);
          }
        }
      }
    }
  }

  void setDirectory(final File pDirectory) {
    directory = pDirectory;
  }

  @Override
  protected Data readSwapData(final int pFieldIndex, final DefaultPersistentObject pOwner, final Revision pRevision) {
    try {
      File file = findSwapFile(pFieldIndex, pOwner, pRevision.getRevisionID());
      // findSwapFile can return a path that does not exist, such as the 0.swap fallback, hence the
      // exists check before opening.
      if (file != null && file.exists()) {
        try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file), 0x10000)) {
          return (Data) Encodings.decodeObject(stream);
        }
      } else {
        Logger.fatal(Text.safeValueOf((("no swap data for field '" + pFieldIndex + "' of owner '" + pOwner + "' found. Probably a disc data was not initialized so its values was 'null'. "))));
        return null;
      }
    } catch (IOException e) {
      throw new IllegalStateException((("error while reading swap data for field '" + pFieldIndex + "' of owner '" + pOwner + "'")), e);
    }
  }

  @Override
  protected void writeSwapData(final int pFieldIndex, final DefaultPersistentObject pOwner, final Data pData, final Revision pRevision) throws
                                                                                                                                          DatabaseException {
    try {
      // Inside a DirectWriteTransaction every write goes to 1.swap and overwrites it; other
      // transactions write one file per revision, so older revisions stay readable.
      Int32 revision = (Transaction.current() instanceof DirectWriteTransaction) ?
                       Int32.valueOf(1) : Int32.valueOf(pRevision.getRevisionID());
      File newSwapFileName = swapFileFor(pFieldIndex, pOwner, revision);

      // Creates the field directory on first write.
      FileSupport.createFileWithParentStructure(newSwapFileName);

      try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(newSwapFileName))) {
        pData.streamObject(stream);
      }
    } catch (IOException e) {
      throw new DatabaseException(
          Text.valueOf(("error while swapping data for field '" + pFieldIndex + "' of owner '" + pOwner + "' to disc")), e);
    }
  }

  private File[] listFieldDirectories() {
    File[] fieldDirs = directory.listFiles((pFile, pString) -> fieldDirectoryPattern.matcher(pString).matches());

    // listFiles returns null when the path is not a directory or cannot be read, which is treated
    // as a broken setup.
    if (fieldDirs == null) {
      throw new IllegalStateException("directory " + directory.getName() + " is not a directory");
    }

    return fieldDirs;
  }

  private File findSwapFile(final int pFieldIndex, final DefaultPersistentObject pOwner, final int pMaxRevision) {
    File fieldDir = new File(directory, pFieldIndex + "_" + pOwner._ln_getLNID());

    assert fieldDirectoryPattern.matcher(fieldDir.getName()).matches() : "invalid field directory pattern";

    File[] files = fieldDir.listFiles();

    // No field directory means nothing was swapped; the caller logs and returns null.
    if (files == null) {
      return null;
    }
    // Starts at 0, so 0.swap is returned when no file qualifies. With 1.swap, 5.swap and 9.swap
    // and pMaxRevision 7, the result is 5.swap.
    int newestRevision = 0;
    for (File file : files) {
      int rev = parseRevisionID(file.getName());

      if (rev <= pMaxRevision) {
        newestRevision = Math.max(rev, newestRevision);
      }
    }

    return new File(fieldDir, newestRevision + ".swap");
  }

  /**
   * Takes the text before the last dot, so 12.swap gives 12. A name without a dot, or a prefix
   * such as 1.2 or x, gives -1.
   */
  private Integer parseRevisionID(final String pFile) {
    try {
      int index = pFile.lastIndexOf('.');

      if (index < 0) {
        return -1;
      }

      return Integer.valueOf(pFile.substring(0, index));
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private File swapFileFor(final int pFieldIndex, final DefaultPersistentObject pOwner, final Int32 pRevision) {
    File fieldDir = new File(directory, pFieldIndex + "_" + pOwner._ln_getLNID());
    assert fieldDirectoryPattern.matcher(fieldDir.getName()).matches() : "invalid field directory pattern";

    String filename = pRevision.intValue() + ".swap";

    return new File(fieldDir, filename);
  }

  private void moveSwapDirectory(final File pDirFrom, final File pDirTo) throws DatabaseException {
    try {
      // The target is deleted first because File.renameTo reports failure by returning false
      // rather than replacing an existing target.
      FileSupport.deleteFile(pDirTo, true);

      boolean success = pDirFrom.renameTo(pDirTo);

      if (!success) {
        throw new DatabaseException(Text.valueOf(
            "Could not rename swap directory " + pDirFrom + " to " + pDirTo));
      }
    } catch (FileNotDeletedException e) {
      throw new DatabaseException(e);
    }
  }

}
