package ln.imdb.search;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DefaultDataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.uri.DirectoryURI;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_util.StringUtil;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.FSDirectory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LuceneFullTextDatabase implements FullTextDatabase {

    private static final int MAX_CLAUSE_COUNT = 10000;
    // tokenized fields are indexed once more untokenized under this prefix, so remove finds them
    private static final String EXACT_PREFIX = "exact:";
    private final FacetsConfig facetsConfig;
    private final File indexDirectory;
    private final File taxonomyDirectory;
    private final Path indexPath;
    private final Path taxonomyPath;
    private IndexWriter indexWriter = null;
    private DirectoryTaxonomyWriter taxonomyWriter;

    LuceneFullTextDatabase(DirectoryURI indexDirectory, DirectoryURI taxonomyDirectory) {
        this.facetsConfig = new FacetsConfig();
        this.indexDirectory = new File(indexDirectory.getPath().stringValue());
        this.taxonomyDirectory = new File(taxonomyDirectory.getPath().stringValue());
        this.indexPath = Path.of(this.indexDirectory.getPath());
        this.taxonomyPath = Path.of(this.taxonomyDirectory.getPath());
    }

    @Override
    public void add(List<LNField> fields, Map<String, Data> additionalFacetDimensions) throws IOException {
        if (fields.isEmpty()) return;
        indexDocuments(fields, additionalFacetDimensions);
    }

    @Override
    public void remove(LNField uniqueField) throws IOException {
        Term term = new Term(exactName(uniqueField), uniqueField.getValue());
        indexWriter.deleteDocuments(term);
    }

    @Override
    public List<FullTextSearchResult> search(
            @Nullable String searchText,
            String defaultSearchField,
            Map<String, List<Data>> facetValues,
            boolean highlight,
            int scoreBoost)
            throws IOException, SearchException {
        if (!DirectoryReader.indexExists(FSDirectory.open(indexPath))) {
            return Collections.emptyList();
        }
        try (IndexReader indexReader = DirectoryReader.open(FSDirectory.open(indexPath))) {
            return searchIndex(indexReader, searchText, defaultSearchField, facetValues, highlight, scoreBoost);
        }
    }

    @Override
    public void openForWriting() throws IOException {
        if (indexWriter != null) throw new IllegalStateException("open called twice");
        FileSupport.createDirectoryWithParentStructure(indexDirectory);
        FileSupport.createDirectoryWithParentStructure(taxonomyDirectory);
        StandardAnalyzer analyzer = new StandardAnalyzer();
        IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        indexWriter = new IndexWriter(FSDirectory.open(indexPath), iwc);
        taxonomyWriter = new DirectoryTaxonomyWriter(FSDirectory.open(taxonomyPath),
                IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
    }

    @Override
    public void commit() throws IOException {
        taxonomyWriter.commit();
        indexWriter.commit();
    }

    @Override
    public void closeWriter() throws IOException {
        if (indexWriter != null) {
            indexWriter.close();
            indexWriter = null;
        }
        if (taxonomyWriter != null) {
            taxonomyWriter.close();
            taxonomyWriter = null;
        }
    }

    @Override
    public String getHighlightedFragment(String searchText, String text, String defaultSearchField)
            throws SearchException, IOException {
        StandardAnalyzer analyzer = new StandardAnalyzer();
        try (IndexReader indexReader = DirectoryReader.open(FSDirectory.open(indexPath))) {
            Query query = StringUtil.isEmpty(searchText) ?
                    new MatchAllDocsQuery() : parseQuery(searchText, defaultSearchField, analyzer);
            DrillDownQuery drillDownQuery = new DrillDownQuery(new FacetsConfig(), query);

            TokenStream tokenStream = TokenSources.getTokenStream(defaultSearchField, text, analyzer);
            QueryScorer scorer = new QueryScorer(drillDownQuery, indexReader, defaultSearchField);
            SimpleSpanFragmenter fragmenter = new SimpleSpanFragmenter(scorer, 50);
            Highlighter highlighter = new Highlighter(scorer);
            highlighter.setTextFragmenter(fragmenter);
            highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
            try {
                return highlighter.getBestFragment(tokenStream, text);
            } catch (InvalidTokenOffsetsException e) {
                return null;
            }
        }
    }

    @Override
    public Map<Text, Integer> getFacetValues(String... dimensions) throws IOException {
        if (!DirectoryReader.indexExists(FSDirectory.open(indexPath))) {
            return Collections.emptyMap();
        }
        try (IndexReader indexReader = DirectoryReader.open(FSDirectory.open(indexPath));
             TaxonomyReader taxoReader = new DirectoryTaxonomyReader(FSDirectory.open(taxonomyPath))) {
            IndexSearcher searcher = new IndexSearcher(indexReader);
            FacetsCollector fc = new FacetsCollector();
            searcher.search(new MatchAllDocsQuery(), fc);
            Facets facets = new FastTaxonomyFacetCounts(taxoReader, facetsConfig, fc);
            Map<String, LabelAndValue[]> dimMap = new HashMap<>();
            facets.getAllDims(Integer.MAX_VALUE).forEach(fr -> dimMap.put(fr.dim, fr.labelValues));
            Map<Text, Integer> values = new HashMap<>();
            for (String dim : dimensions) {
                LabelAndValue[] labelValues = dimMap.get(dim);
                if (labelValues != null) {
                    for (LabelAndValue labelAndValue : labelValues) {
                        values.put(Text.valueOf(labelAndValue.label), labelAndValue.value.intValue());
                    }
                }
            }
            return values;
        }
    }

    /* private helper methods */

    private void indexDocuments(List<LNField> fields, Map<String, Data> additionalFacetDimensions) throws IOException {
        Document doc = new Document();
        for (LNField field : fields) {
            doc.add(createField(field));
            if (field.getType() != LNField.Type.NUMBER) {
                doc.add(new StringField(exactName(field), field.getValue(), Field.Store.NO));
            }
        }
        DataFormatContext context = DefaultDataFormatContext.DE;
        for (Map.Entry<String, Data> entry : additionalFacetDimensions.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isNIL()) {
                doc.add(new FacetField(entry.getKey(), entry.getValue().format(context).stringValue()));
            }
        }
        indexWriter.addDocument(facetsConfig.build(taxonomyWriter, doc));
    }

    private static String exactName(LNField field) {
        return field.getType() == LNField.Type.NUMBER ? field.getName() : EXACT_PREFIX + field.getName();
    }

    private Field createField(LNField field) {
        switch (field.getType()) {
            case NUMBER: return new StringField(field.getName(), field.getValue(), Field.Store.YES);
            case STRING: return new Field(field.getName(), field.getValue(), TextField.TYPE_STORED);
            case TEXT: return new TextField(field.getName(), field.getValue(), Field.Store.YES);
            default: throw new IllegalStateException("unknown field type: " + field.getType());
        }
    }

    private List<FullTextSearchResult> searchIndex(
            IndexReader indexReader,
            @Nullable String searchText,
            String defaultSearchField,
            Map<String, List<Data>> facetValues,
            boolean highlight,
            int scoreBoost)
            throws IOException, SearchException {
        if (StringUtil.isEmpty(searchText) && facetValues.isEmpty()) {
            return Collections.emptyList();
        }
        DataFormatContext context = DefaultDataFormatContext.DE;
        StandardAnalyzer analyzer = new StandardAnalyzer();
        Query query = StringUtil.isEmpty(searchText) ? new MatchAllDocsQuery() : parseQuery(searchText, defaultSearchField, analyzer);
        DrillDownQuery drillDownQuery = new DrillDownQuery(new FacetsConfig(), query);
        for (Map.Entry<String, List<Data>> entry : facetValues.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                Data value = entry.getValue().get(i);
                drillDownQuery.add(entry.getKey(), value.format(context).stringValue());
            }
        }
        TopScoreDocCollector collector = TopScoreDocCollector.create(Math.max(1, countTotalHits(indexReader)), Integer.MAX_VALUE);
        IndexSearcher searcher = new IndexSearcher(indexReader);
        searcher.search(drillDownQuery, collector);
        List<FullTextSearchResult> results = new ArrayList<>();
        for (ScoreDoc hit : collector.topDocs().scoreDocs) {
            Document doc = searcher.doc(hit.doc);
            FullTextSearchResult result = new LNFullTextSearchResult(doc, hit.score * scoreBoost, highlight, defaultSearchField);
            results.add(result);
        }
        return results;
    }

    private Query parseQuery(@NotNull String searchText, String defaultSearchField, Analyzer analyzer) throws SearchException {
        QueryParser parser = new QueryParser(defaultSearchField, analyzer);
        parser.setAllowLeadingWildcard(true);
        IndexSearcher.setMaxClauseCount(MAX_CLAUSE_COUNT);
        try {
            return parser.parse(searchText);
        } catch (ParseException e) {
            throw new SearchException(e);
        }
    }

    private int countTotalHits(IndexReader indexReader) throws IOException {
        TotalHitCountCollector collector = new TotalHitCountCollector();
        IndexSearcher searcher = new IndexSearcher(indexReader);
        searcher.search(new MatchAllDocsQuery(), collector);
        return collector.getTotalHits();
    }
}
