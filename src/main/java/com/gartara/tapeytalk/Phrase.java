package com.gartara.tapeytalk;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Phrase {
    final String id;
    final String icon;
    final String label;
    final String speech;
    final int colorIndex;
    final String category;
    final String imageUri;

    Phrase(String id, String icon, String label, String speech, int colorIndex) {
        this(id, icon, label, speech, colorIndex, CategoryCatalog.CORE);
    }

    Phrase(String id, String icon, String label, String speech, int colorIndex, String category) {
        this(id, icon, label, speech, colorIndex, category, null);
    }

    Phrase(String id, String icon, String label, String speech, int colorIndex, String category,
           String imageUri) {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.speech = speech;
        this.colorIndex = colorIndex;
        // An unknown or null category is stored as Core, so filtering by category always finds the
        // phrase under some category.
        this.category = CategoryCatalog.normalizeCategory(category);
        this.imageUri = normalizeImageUri(imageUri);
    }

    static Phrase create(String icon, String label, String speech, int colorIndex) {
        return new Phrase(UUID.randomUUID().toString(), icon, label, speech, colorIndex);
    }

    static Phrase create(String icon, String label, String speech, int colorIndex, String category) {
        return new Phrase(UUID.randomUUID().toString(), icon, label, speech, colorIndex, category);
    }

    /**
     * The keys written here match the ones fromJson reads, so saving and then loading reproduces
     * the phrase.
     */
    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject()
                .put("id", id).put("icon", icon).put("label", label)
                .put("speech", speech).put("color", colorIndex)
                .put("category", category);
        // The image key is only written when a picture is set.
        if (imageUri != null) object.put("imageUri", imageUri);
        return object;
    }

    /**
     * A missing id, label or speech throws JSONException; the icon defaults to the speech-bubble
     * emoji, color to 0, category to Core, and an absent image to null.
     */
    static Phrase fromJson(JSONObject object) throws JSONException {
        return new Phrase(object.getString("id"), object.optString("icon", "💬"),
                object.getString("label"), object.getString("speech"),
                object.optInt("color", 0), object.optString("category", CategoryCatalog.CORE),
                object.optString("imageUri", null));
    }

    private static String normalizeImageUri(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.startsWith("content://") ? trimmed : null;
    }
}
