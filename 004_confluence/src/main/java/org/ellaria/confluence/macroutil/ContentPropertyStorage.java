package org.ellaria.confluence.macroutil;

import com.atlassian.confluence.core.ContentEntityObject;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps values in the properties of a page or other content; a set of strings is stored as a
 * JSON array in one string property.
 */
public class ContentPropertyStorage {

    private static final Gson GSON = new Gson();

    private final ContentEntityObject content;

    public ContentPropertyStorage(ContentEntityObject content) {
        this.content = content;
    }

    public void setStringSet(String key, Set<String> value) {
        content.getProperties().setStringProperty(key, GSON.toJson(value));
    }

    public Set<String> getStringSet(String key, Set<String> dflt) {
        String value = content.getProperties().getStringProperty(key);
        if (value == null) {
            return dflt;
        }
        return new LinkedHashSet<>(Arrays.asList(GSON.fromJson(value, String[].class)));
    }
}
