/*
 * Tests that a file-based database keeps its full-text index in step with its persistent objects.
 * The article stored at creation is searchable at once, and later write accesses that add, edit or
 * remove articles change what a search returns. A search helper waits for the module's pending
 * journal work before each query, so every check sees the effect of the write just before it.
 * Article reads and writes its two fields by index through the current transaction's change
 * manager, so its indexing and facet methods only work inside a database access.
 */
package ln.imdb;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.search.FullTextSearchResult;
import ln.imdb.search.FullTextSearchable;
import ln.imdb.search.LNField;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static ln.imdb.FileBasedDatabaseTest.PASSWORD;
import static ln.imdb.FileBasedDatabaseTest.VERSION;
import static ln.imdb.TransientDatabaseTest.read;
import static ln.imdb.TransientDatabaseTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FullTextSearchTest {

    /**
     * JUnit supplies a fresh directory for each test; the database files live here, and the search
     * index is under "0/search".
     */
    @TempDir
    File dir;

    /**
     * A searchable persistent article: its id is the unique field, its color a facet.
     */
    public static class Article extends DefaultPersistentObject implements FullTextSearchable {
        private String id;
        private String text;

        public Article(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public Article(LogConstructorElement element) {
            super(element);
        }

        /**
         * Index 0 is the id and 1 the text. The value is read through the current transaction, so
         * this only works inside a database access.
         */
        private Object get(int index) {
            Transaction transaction = Transaction.current();
            return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
        }

        void setText(String text) {
            Transaction transaction = Transaction.current();
            // The change goes through the change manager, so it belongs to the running write
            // transaction rather than the plain field alone.
            _ln_getChangeManager(transaction).setFieldValue(this, 1, text, transaction);
        }

        @Override
        public void fillIndexable(List<LNField> fields) {
            // The unique field comes first; it is the same field that the test queues to remove an
            // article's index entry.
            fields.add(getUniqueField());
            fields.add(new LNField("text", (String) get(1), LNField.Type.TEXT));
        }

        @Override
        public LNField getUniqueField() {
            return new LNField("id", (String) get(0), LNField.Type.STRING);
        }

        @Override
        public Map<String, Data> getFacets() {
            // The facet comes from the text: "the quick red fox" gives "red" and "a lazy fox"
            // gives "other".
            return Map.of("color", Text.valueOf(((String) get(1)).contains("red") ? "red" : "other"));
        }

        @Override
        public int _ln_getFieldCount() {
            return 2;
        }

        @Override
        public Object _ln_getFieldValue(int index) {
            // Any index other than 0 maps to the text, which is enough because the field count is
            // 2.
            return index == 0 ? id : text;
        }

        @Override
        public void _ln_setFieldValue(int index, Object value) {
            if (index == 0) {
                id = (String) value;
            } else {
                text = (String) value;
            }
        }

        @Override
        public String _ln_getFieldName(int index) {
            return index == 0 ? "id" : "text";
        }

        @Override
        public boolean _ln_isSwappedField(int index) {
            return false;
        }
    }

    private static List<String> search(ModuleIMDB imdb, String text, Map<String, List<Data>> facets, int boost) throws Exception {
        ((AbstractDatabase) imdb.getDatabase()).getJournal().awaitPending(imdb.getModuleKey());
        List<FullTextSearchResult> results = ((FileModuleIMDB) imdb).getFullTextDatabase().search(text, "text", facets, false, boost);
        // Each hit becomes its id, with "+" appended when its score is above 1. A boost of 100
        // marks both hits in this test, and a boost of 1 marks none.
        return results.stream().map(result -> result.getFieldValue("id") + (result.getScore() > 1 ? "+" : "")).toList();
    }

    @SuppressWarnings("unchecked")
    private static List<Article> articles() {
        // The root's "other" field holds the list set in the creation callback; the cast is
        // unchecked.
        return (List<Article>) ((TestRoot) DatabaseAccess.current().getRoot()).getOther();
    }

    @Test
    void snapshotAndCommitsKeepTheIndexCurrent() throws Exception {
        Database database = DatabaseFactory.createNewFileBasedDatabase(Name.valueOf("search"), dir, ThreadPool.getInstance(), imdb -> {
            FileBasedDatabaseTest.BaseRoot root = new FileBasedDatabaseTest.BaseRoot();
            imdb.setRoot(root);
            // Runs once at creation, so a1 is stored, and searchable, before any write access.
            root.setOther(new PersistentArrayList<>(List.of(new Article("a1", "the quick red fox"))));
        }, DatabaseType.WRITE, VERSION, PASSWORD);
        ModuleIMDB imdb = database.getBaseIMDB();
        assertEquals(List.of("a1"), search(imdb, "fox", Map.of(), 1));
        // opening the index for writing fails while another writer holds it, and is tried again
        try (IndexWriter other = new IndexWriter(FSDirectory.open(new File(dir, "0/search").toPath()), new IndexWriterConfig())) {
            // Trying to get the full-text database throws IOException while the other writer holds
            // the index. The try block closes that writer afterwards, so the searches below can
            // open the index again.
            assertThrows(IOException.class, ((FileBasedModuleIMDB) imdb).getTransactionStreamHandler()::getFullTextDatabase);
        }

        write(imdb, () -> articles().add(new Article("a10", "a lazy fox")));
        // The "other" facet filter drops a1, whose text contains "red", and leaves only a10.
        assertEquals(List.of("a10"), search(imdb, "fox", Map.of("color", List.of(Text.valueOf("other"))), 1));
        // Without a filter both articles match "fox", and the boost of 100 lifts both scores above
        // 1.
        assertEquals(List.of("a10+", "a1+"), search(imdb, "fox", Map.of(), 100));

        // After a1's text becomes "the quick red cat", a1 no longer matches "fox".
        write(imdb, () -> articles().get(0).setText("the quick red cat"));
        assertEquals(List.of("a10"), search(imdb, "fox", Map.of(), 1));
        write(imdb, () -> {
            Article removed = articles().remove(1);
            // Queues the removed article's unique field so its index entry is dropped along with
            // the list element.
            WriteTransaction.current().addObjectToRemoveFromSearchIndex(removed.getUniqueField());
        });
        assertEquals(List.of(), search(imdb, "fox", Map.of(), 1));
        assertEquals(List.of("a1"), search(imdb, "cat", Map.of(), 1));
        // a write access that only removes from the index
        write(imdb, () -> WriteTransaction.current().addObjectToRemoveFromSearchIndex(articles().get(0).getUniqueField()));
        assertEquals(List.of(), search(imdb, "cat", Map.of(), 1));
        // Waits for the release to finish before the same directory is opened again.
        database.release(ExecutionOption.WAITING);

        Database reopened = DatabaseFactory.getFileBasedDatabase(Name.valueOf("search"), dir, ThreadPool.getInstance(), VERSION, PASSWORD);
        ((FileModuleIMDB) reopened.getBaseIMDB()).load(-1);
        // The list still holds a1, because the last write removed it only from the index.
        assertEquals(1, read(reopened.getBaseIMDB(), () -> articles().size()));
        reopened.release();
    }
}
