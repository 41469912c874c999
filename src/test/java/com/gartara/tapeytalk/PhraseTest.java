/*
 * Checks that Phrase survives a JSON round trip and that its constructor normalizes input. A
 * phrase with a picture goes through toJson and fromJson and keeps all seven fields. fromJson
 * throws JSONException when speech is absent. An unknown category becomes CORE, a file: image URI
 * becomes null, and spaces around a content: URI are trimmed.
 */
package com.gartara.tapeytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class PhraseTest {
    @Test
    public void jsonRoundTripKeepsEveryFieldWithPicture() throws JSONException {
        Phrase phrase = new Phrase("id-1", "🍵", "Tea", "Tea please", 2, CategoryCatalog.FOOD_DRINK,
                "content://media/picture/7");
        // The JSON is turned into text and parsed into a new JSONObject, so the check covers the
        // serialized form and not just the object in memory.
        Phrase copy = Phrase.fromJson(new JSONObject(phrase.toJson().toString()));
        assertEquals("id-1", copy.id);
        assertEquals("🍵", copy.icon);
        assertEquals("Tea", copy.label);
        assertEquals("Tea please", copy.speech);
        assertEquals(2, copy.colorIndex);
        assertEquals(CategoryCatalog.FOOD_DRINK, copy.category);
        assertEquals("content://media/picture/7", copy.imageUri);
    }

    @Test(expected = JSONException.class)
    public void fromJsonRejectsMissingSpeech() throws JSONException {
        Phrase.fromJson(new JSONObject().put("id", "x").put("label", "Tea"));
    }

    @Test
    public void constructorNormalizesImageUriAndCategory() {
        Phrase phrase = new Phrase("x", "i", "l", "s", 0, "Snacks", "file:///sdcard/a.png");
        assertEquals(CategoryCatalog.CORE, phrase.category);
        assertNull(phrase.imageUri);
        assertEquals("content://a", new Phrase("x", "i", "l", "s", 0, null, " content://a ").imageUri);
    }
}
