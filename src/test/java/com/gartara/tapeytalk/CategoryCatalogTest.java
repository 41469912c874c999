package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CategoryCatalogTest {
    private static boolean hasId(List<Phrase> phrases, String id) {
        for (Phrase phrase : phrases) if (phrase.id.equals(id)) return true;
        return false;
    }

    @Test
    public void mergeSkipsDismissedIdsAndKnownLibraryVersions() {
        List<Phrase> phrases = new ArrayList<>();
        CategoryCatalog.mergeMissingDefaults(phrases, Set.of("built-in-yes"), 0);
        assertFalse(hasId(phrases, "built-in-yes"));
        assertEquals(CategoryCatalog.defaultPhrases().size() - 1, phrases.size());

        List<Phrase> upToDate = new ArrayList<>();
        CategoryCatalog.mergeMissingDefaults(upToDate, Collections.emptySet(), 1);
        assertTrue(upToDate.isEmpty());
    }

    @Test
    public void mergeGivesLegacyCopyTheBuiltInIdInsteadOfAddingItTwice() {
        List<Phrase> phrases = new ArrayList<>();
        phrases.add(new Phrase("old", "🙂", "yes", "YES", 3, CategoryCatalog.CORE));
        CategoryCatalog.mergeMissingDefaults(phrases);
        assertEquals(CategoryCatalog.defaultPhrases().size(), phrases.size());
        Phrase kept = phrases.get(0);
        assertEquals("built-in-yes", kept.id);
        assertEquals("🙂", kept.icon);
        assertEquals(3, kept.colorIndex);

        phrases.add(new Phrase("custom", "🙂", "Yes", "Yes", 0, CategoryCatalog.CORE));
        CategoryCatalog.mergeMissingDefaults(phrases);
        assertEquals("custom", phrases.get(phrases.size() - 1).id);
    }

    @Test
    public void phrasesForFiltersByCategoryWithUnknownAsCore() {
        List<Phrase> all = CategoryCatalog.defaultPhrases();
        List<Phrase> feelings = CategoryCatalog.phrasesFor(all, CategoryCatalog.FEELINGS);
        assertEquals(8, feelings.size());
        for (Phrase phrase : feelings) assertEquals(CategoryCatalog.FEELINGS, phrase.category);
        assertEquals(CategoryCatalog.phrasesFor(all, CategoryCatalog.CORE).size(),
                CategoryCatalog.phrasesFor(all, "core").size());
    }
}
