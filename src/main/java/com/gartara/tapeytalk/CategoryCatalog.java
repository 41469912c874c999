/*
 * Defines the six phrase categories and the built-in phrase library, filters phrases by category,
 * and merges built-ins into a user's saved list. Unknown category names fall back to Core, both
 * here and in the Phrase constructor, so each phrase belongs to one listed category. Merging first
 * renames legacy copies of built-ins to their built-in ids, and only then adds built-ins that are
 * still absent, so a legacy copy is never duplicated. Built-ins the user dismissed, and those
 * introduced at or before the previous library version, are not re-added.
 */
package com.gartara.tapeytalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class CategoryCatalog {
    static final String CORE = "Core";
    static final String NEEDS = "Needs";
    static final String FOOD_DRINK = "Food & Drink";
    static final String FEELINGS = "Feelings";
    static final String PEOPLE = "People";
    static final String ACTIVITIES = "Activities";

    /**
     * Callers see categories in this order from categories(), and they cannot modify the list.
     */
    private static final List<String> CATEGORIES = Collections.unmodifiableList(Arrays.asList(
            CORE, NEEDS, FOOD_DRINK, FEELINGS, PEOPLE, ACTIVITIES));

    private CategoryCatalog() {}

    static List<String> categories() {
        return CATEGORIES;
    }

    /**
     * Only an exact, case-sensitive match is kept: null, "core" or "Snacks" all become Core.
     */
    static String normalizeCategory(String value) {
        return CATEGORIES.contains(value) ? value : CORE;
    }

    /**
     * Returns a new list in input order; an unknown category filters as Core rather than yielding
     * nothing.
     */
    static List<Phrase> phrasesFor(List<Phrase> phrases, String category) {
        String safeCategory = normalizeCategory(category);
        List<Phrase> result = new ArrayList<>();
        for (Phrase phrase : phrases) if (safeCategory.equals(phrase.category)) result.add(phrase);
        return result;
    }

    /**
     * Delegates with no dismissed ids and version 0, so each built-in missing by id is added.
     */
    static void mergeMissingDefaults(List<Phrase> existing) {
        mergeMissingDefaults(existing, Collections.emptySet(), 0);
    }

    static void mergeMissingDefaults(List<Phrase> existing, Set<String> dismissedIds) {
        mergeMissingDefaults(existing, dismissedIds, 0);
    }

    /**
     * Mutates existing in place, so the list must allow set and add; saved ids must be non-null
     * because stabilizeLegacyIds calls startsWith on them.
     */
    static void mergeMissingDefaults(List<Phrase> existing, Set<String> dismissedIds,
            int previousLibraryVersion) {
        stabilizeLegacyIds(existing);
        for (Phrase builtIn : defaultPhrases()) {
            // Every built-in currently reports version 1, so a previousLibraryVersion of 1 or more
            // skips them all, and 0 or less considers each one.
            if (introducedVersion(builtIn) <= previousLibraryVersion
                    || dismissedIds.contains(builtIn.id)) continue;
            // This is a linear scan by id only; label matches do not count here because
            // stabilizeLegacyIds already handled them.
            boolean present = false;
            for (Phrase saved : existing) {
                if (builtIn.id.equals(saved.id)) {
                    present = true;
                    break;
                }
            }
            // Missing built-ins are appended after the saved phrases in library order; with an
            // empty list, all of them are added in the order defaultPhrases gives.
            if (!present) existing.add(builtIn);
        }
    }

    /**
     * A saved phrase without the built-in prefix whose label, speech and category match a built-in
     * takes that built-in's id. Its own icon, text, color and image are kept. Only the first such
     * phrase per built-in is renamed, and none when a phrase already holds that id.
     */
    private static void stabilizeLegacyIds(List<Phrase> existing) {
        for (Phrase builtIn : defaultPhrases()) {
            if (existing.stream().anyMatch(saved -> builtIn.id.equals(saved.id))) continue;
            for (int i = 0; i < existing.size(); i++) {
                Phrase saved = existing.get(i);
                // Ids that already carry the prefix are never rewritten, even if they belong to
                // another built-in. For example, a saved "x1" labeled "yes" that speaks "YES" in
                // Core becomes "built-in-yes" and keeps its own icon and color.
                if (saved.id.startsWith("built-in-") || !sameContentAndCategory(builtIn, saved)) continue;
                existing.set(i, new Phrase(builtIn.id, saved.icon, saved.label, saved.speech,
                        saved.colorIndex, saved.category, saved.imageUri));
                break;
            }
        }
    }

    private static int introducedVersion(Phrase phrase) {
        return 1;
    }

    // Matches a built-in by id, or by label, speech and category.
    static String builtInIdFor(Phrase phrase) {
        for (Phrase builtIn : defaultPhrases()) {
            // The first built-in in library order that matches wins; null means no built-in
            // matches.
            if (builtIn.id.equals(phrase.id) || sameContentAndCategory(builtIn, phrase))
                return builtIn.id;
        }
        return null;
    }

    /**
     * Label and speech are compared ignoring case, category exactly; null saved fields simply fail
     * to match.
     */
    private static boolean sameContentAndCategory(Phrase builtIn, Phrase saved) {
        return builtIn.label.equalsIgnoreCase(saved.label)
                && builtIn.speech.equalsIgnoreCase(saved.speech)
                && builtIn.category.equals(saved.category);
    }

    /**
     * Builds fresh Phrase objects in a fixed-size list on every call, so callers cannot add to it
     * or remove from it; color indexes here run from 0 to 5. Changing a stable name makes existing
     * saved copies and dismissed entries stop matching by id.
     */
    static List<Phrase> defaultPhrases() {
        return Arrays.asList(
            phrase("yes", "✅", "Yes", "Yes", 1, CORE),
            phrase("no", "❌", "No", "No", 4, CORE),
            phrase("please", "🙏", "Please", "Please", 0, CORE),
            phrase("thank-you", "❤️", "Thank you", "Thank you", 3, CORE),
            phrase("hello", "👋", "Hello", "Hello", 2, CORE),
            phrase("goodbye", "👋", "Goodbye", "Goodbye", 5, CORE),
            phrase("more", "➕", "More", "I would like more", 1, CORE),
            phrase("finished", "🏁", "Finished", "I am finished", 4, CORE),
            phrase("dont-know", "🤷", "I don't know", "I don't know", 2, CORE),
            phrase("repeat", "🔁", "Say again", "Please say that again", 0, CORE),

            phrase("help", "🆘", "Help", "I need help, please", 4, NEEDS),
            phrase("bathroom", "🚻", "Bathroom", "I need to use the bathroom", 3, NEEDS),
            phrase("break", "⏸", "Break", "I need a break", 5, NEEDS),
            phrase("pain", "🤕", "Pain", "I am in pain", 4, NEEDS),
            phrase("hot", "🥵", "Too hot", "I am too hot", 2, NEEDS),
            phrase("cold", "🥶", "Too cold", "I am too cold", 0, NEEDS),
            phrase("tired", "😴", "Tired", "I am tired", 3, NEEDS),
            phrase("medicine", "💊", "Medicine", "I need my medicine", 1, NEEDS),
            phrase("quiet", "🤫", "Quiet", "I need it to be quieter", 5, NEEDS),
            phrase("position", "🛏", "Move me", "Please help me change position", 0, NEEDS),

            phrase("water", "💧", "Water", "I would like some water, please", 0, FOOD_DRINK),
            phrase("food", "🍽", "Food", "I am hungry", 2, FOOD_DRINK),
            phrase("coffee", "☕", "Coffee", "I would like coffee, please", 3, FOOD_DRINK),
            phrase("tea", "🍵", "Tea", "I would like tea, please", 1, FOOD_DRINK),
            phrase("juice", "🧃", "Juice", "I would like juice, please", 2, FOOD_DRINK),
            phrase("snack", "🍪", "Snack", "I would like a snack, please", 4, FOOD_DRINK),
            phrase("breakfast", "🥣", "Breakfast", "I would like breakfast", 0, FOOD_DRINK),
            phrase("lunch", "🥪", "Lunch", "I would like lunch", 1, FOOD_DRINK),
            phrase("dinner", "🍲", "Dinner", "I would like dinner", 3, FOOD_DRINK),
            phrase("not-that", "🚫", "Not that", "I don't want that", 4, FOOD_DRINK),

            phrase("happy", "😊", "Happy", "I feel happy", 1, FEELINGS),
            phrase("sad", "😢", "Sad", "I feel sad", 0, FEELINGS),
            phrase("angry", "😠", "Angry", "I feel angry", 4, FEELINGS),
            phrase("scared", "😨", "Scared", "I feel scared", 3, FEELINGS),
            phrase("worried", "😟", "Worried", "I feel worried", 2, FEELINGS),
            phrase("calm", "😌", "Calm", "I feel calm", 5, FEELINGS),
            phrase("lonely", "🥺", "Lonely", "I feel lonely", 0, FEELINGS),
            phrase("uncomfortable", "😣", "Uncomfortable", "I feel uncomfortable", 4, FEELINGS),

            phrase("family", "👪", "Family", "I would like to see my family", 1, PEOPLE),
            phrase("caregiver", "🧑‍⚕️", "Caregiver", "I need my caregiver", 0, PEOPLE),
            phrase("doctor", "👨‍⚕️", "Doctor", "I need to speak with the doctor", 4, PEOPLE),
            phrase("nurse", "👩‍⚕️", "Nurse", "I need a nurse, please", 3, PEOPLE),
            phrase("friend", "🧑‍🤝‍🧑", "Friend", "I would like to see my friend", 2, PEOPLE),
            phrase("mom", "👩", "Mom", "I would like to see Mom", 5, PEOPLE),
            phrase("dad", "👨", "Dad", "I would like to see Dad", 0, PEOPLE),
            phrase("someone", "🙋", "Someone", "Please stay with me", 1, PEOPLE),

            phrase("music", "🎵", "Music", "I would like to listen to music", 3, ACTIVITIES),
            phrase("television", "📺", "Television", "I would like to watch television", 0, ACTIVITIES),
            phrase("read", "📖", "Read", "I would like something to read", 1, ACTIVITIES),
            phrase("outside", "🌳", "Outside", "I would like to go outside", 5, ACTIVITIES),
            phrase("walk", "🚶", "Walk", "I would like to go for a walk", 2, ACTIVITIES),
            phrase("rest", "🛌", "Rest", "I would like to rest", 3, ACTIVITIES),
            phrase("phone", "📱", "Phone", "I would like my phone", 0, ACTIVITIES),
            phrase("lights", "💡", "Lights", "Please change the lights", 2, ACTIVITIES),
            phrase("window", "🪟", "Window", "Please open or close the window", 1, ACTIVITIES),
            phrase("conversation", "💬", "Talk", "I would like to talk", 4, ACTIVITIES)
        );
    }

    /**
     * Prefixes the stable name with "built-in-", the marker that tells stabilizeLegacyIds to leave
     * an id alone; for example, "yes" becomes "built-in-yes".
     */
    private static Phrase phrase(String stableName, String icon, String label, String speech,
                                 int color, String category) {
        return new Phrase("built-in-" + stableName, icon, label, speech, color, category);
    }
}
