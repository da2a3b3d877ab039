/*
 * Drives a full-text database taken from whichever SearchService the ServiceLoader provides, with
 * its index and taxonomy directories placed under a JUnit temporary folder. Each document has an
 * id of type STRING, a text of type TEXT and a color facet. One test adds, commits, removes and
 * searches documents; the other checks highlighting and facet counts.
 */
package ln.imdb.search;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.uri.DirectoryURI;
import ln.base_data.uri.URIPath;
import ln.base_lang.VM;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchServiceTest {

    @TempDir
    Path folder;

    private FullTextDatabase open() throws Exception {
        SearchService service = VM.getServiceThrowError(SearchService.class, () -> ServiceLoader.load(SearchService.class));
        // Both directories sit inside the per-test folder, so every test opens an empty index.
        return service.getFullTextDatabase(DirectoryURI.valueOf((URIPath) URIPath.TYPE.decode(folder.resolve("index").toString())),
                DirectoryURI.valueOf((URIPath) URIPath.TYPE.decode(folder.resolve("taxonomy").toString())));
    }

    private static void add(FullTextDatabase database, String id, String text, String color) throws Exception {
        database.add(List.of(new LNField("id", id, LNField.Type.STRING), new LNField("text", text, LNField.Type.TEXT)), Map.of("color", Text.valueOf(color)));
    }

    private static List<String> ids(List<FullTextSearchResult> results) {
        // Keeps the order in which search returned the results.
        return results.stream().map(result -> result.getFieldValue("id")).toList();
    }

    @Test
    void standaloneIndexAddsSearchesAndRemoves() throws Exception {
        FullTextDatabase database = open();
        // A database never written to, and one after an empty commit, both search as empty instead
        // of failing.
        assertEquals(List.of(), database.search("fox", "text", Map.of(), false, 1));
        database.openForWriting();
        database.commit();
        assertEquals(List.of(), database.search("fox", "text", Map.of(), false, 1));

        add(database, "item-1", "The quick brown fox", "brown");
        add(database, "item-10", "A lazy brown dog", "black");
        database.commit();
        List<FullTextSearchResult> found = database.search("fox", "text", Map.of(), false, 2);
        assertEquals(List.of("item-1"), ids(found));
        assertTrue(found.get(0).getScore() > 0);
        // Both documents contain brown, but the color filter black admits only item-10.
        assertEquals(List.of("item-10"), ids(database.search("brown", "text", Map.of("color", List.<Data>of(Text.valueOf("black"))), false, 1)));

        // The document is removed by its id and added again with new text before a single commit,
        // so fox still finds item-1 afterwards.
        database.remove(new LNField("id", "item-1", LNField.Type.STRING));
        add(database, "item-1", "The quick red fox", "red");
        database.commit();
        assertEquals(List.of("item-1"), ids(database.search("fox", "text", Map.of(), false, 1)));
        // Removal can also match the TEXT field by its full stored text. After committing and
        // closing the writer, dog finds nothing.
        database.remove(new LNField("text", "A lazy brown dog", LNField.Type.TEXT));
        database.commit();
        database.closeWriter();
        assertEquals(List.of(), database.search("dog", "text", Map.of(), false, 1));
    }

    @Test
    void highlightsAndCountsFacets() throws Exception {
        FullTextDatabase database = open();
        database.openForWriting();
        add(database, "a", "The quick brown fox jumps", "brown");
        add(database, "b", "Another brown fox", "brown");
        add(database, "c", "A black cat", "black");
        database.commit();
        database.closeWriter();
        // The matched term is wrapped in <B> tags inside the fragment. getFacetValues counts
        // documents per color value: two brown and one black.
        assertEquals("The quick brown <B>fox</B> jumps", database.getHighlightedFragment("fox", "The quick brown fox jumps", "text"));
        assertEquals(Map.of(Text.valueOf("brown"), 2, Text.valueOf("black"), 1), database.getFacetValues("color"));
    }
}
