package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * Singleton model of all the language translations for the verses of a calendar
 */
final class VerseLanguage implements Serializable {

    /** Language packaged with the app
     *
     * The list of translations that are packaged with the app, parsed once and kept.
     */
    static private VerseLanguage[] packagedLanguages;
    /** "Live" list of translations.
     *
     * The list of translations as used by the UI. It may reflect changes in user selections,
     * but not yet saved to the external cache.
     */
    static private VerseLanguage[] cachedLanguages;

    /** Whether the cache still has to be checked against the packaged Json */
    static private boolean cacheStale = true;


    @SerializedName(value = "language")
    private String language;

    class Translation implements Serializable {
        Translation() {}

        public String getAuthor() {
            return author;
        }

        public String getLink() {
            return link;
        }

        public String getName() {
            return name;
        }

        public String getSource() {
            return source;
        }

        public boolean isChosen() {
            return chosen;
        }

        @SerializedName("name")
        private String name;
        @SerializedName("author")
        private String author;
        @SerializedName("chosen")
        private boolean chosen;
        @SerializedName("source")
        private String source;
        @SerializedName("link")
        private String link;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Translation that = (Translation) o;
            if(this.isChosen() != that.isChosen()) return false;
            if(!this.getName().equals(that.getName())) return false;
            if(!this.getAuthor().equals(that.getAuthor())) return false;
            if(!this.getSource().equals(that.getSource())) return false;
            return this.getLink().equals(that.getLink());
        }

        @Override
        public int hashCode() {
            int result = this.getName().hashCode();
            result = 31 * result + this.getAuthor().hashCode();
            result = 31 * result + (this.isChosen() ? 1 : 0);
            result = 31 * result + this.getSource().hashCode();
            result = 31 * result + this.getLink().hashCode();
            return result;
        }

        public void setChosen(boolean chosen) {
            this.chosen = chosen;
        }
    }

    public String getLanguage() {
        return language;
    }

    public Locale[] getLocales() {
        return locales;
    }

    public Translation[] getTranslations() {
        return translations;
    }

    @SerializedName("locales")
    private Locale[] locales;

    @SerializedName("translation")
    private Translation[] translations;

    private VerseLanguage() {
        super();
    }

    /**
     * Copy of the receiver with cloned arrays
     *
     * @return a copy of the receiver
     */
    @Override
    protected VerseLanguage clone() {
        VerseLanguage clone = new VerseLanguage();
        // The translation array is cloned shallowly, so the clone shares Translation objects and
        // setChosen on one affects both.
        clone.language = this.getLanguage();
        clone.locales = this.getLocales().clone();
        clone.translations = this.getTranslations().clone();
        return clone;
    }


    private static Object serializeRoundTrip(Object obj) {
        Object copy = null;
        // Only the packaged array is ever deep-copied; any other argument returns null.
        if (obj != packagedLanguages) return copy;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
            ObjectOutputStream oos = new ObjectOutputStream( bos ) ;
            oos.writeObject( obj ) ;
            oos.flush() ;
            oos.close() ;
            ByteArrayInputStream bin = new ByteArrayInputStream( bos.toByteArray() ) ;
            ObjectInputStream ois = new ObjectInputStream( bin ) ;
            // Deserialization gives fully separate Translation objects, so changing chosen flags
            // on the copy leaves packagedLanguages unchanged.
            copy = ois.readObject();
        } catch(Exception e) {
            Log.e("VerseLanguage", e.getMessage());
        }
        return copy;
    }

    /**
     * Copy the translations resource to the cache in the app's files
     */
    private static void copyRawToCache(Context context) throws IOException {
        // The streams are not closed if the copy throws.
        final InputStream in = context.getResources().openRawResource(R.raw.translations);
        final OutputStream out = context.openFileOutput(context.getString(R.string.json_cache), Context.MODE_PRIVATE);
        IOUtils.copy(in, out);
        in.close();
        out.close();
    }


    /**
     * Load and parse the languages data
     *
     * @param context to return translations
     * @return an array of VerseLanguage objects
     */
    public static VerseLanguage[] getLanguages(Context context) {
        // Both lists are parsed once per process and then reused; a parse failure leaves the field
        // null, so the next call retries.
        if (packagedLanguages == null)
            packagedLanguages = parseLanguages(context.getResources().openRawResource(R.raw.translations));
        if (cachedLanguages == null)
            cachedLanguages = parseLanguages(openCachedJson(context));
        return cachedLanguages;
    }

    /**
     * Opens the cached copy of the translated Json file
     *
     * Try to open the cached copy of the JSON file. If unavailable or outdated,
     * the file is created/overwritten, hence the method is synchronized.
     * <p>
     * If anything goes wrong, use the copy of the Json that was packaged with the APK.
     *
     * @return either the internal copy of the Json or its packaged counterpart
     */
    private static synchronized InputStream openCachedJson(Context context) {
        try {
            File cache = new File(context.getFilesDir(), context.getString(R.string.json_cache));
            if (!cache.exists())
                copyRawToCache(context);
            else // Copy exists
                if (cacheStale && isCacheOutdated(context, cache)) {
                    // Clone the packaged languages by serializing them
                    VerseLanguage[] copy = (VerseLanguage[]) serializeRoundTrip(packagedLanguages);
                    VerseLanguage[] cached_languages = parseLanguages(context.openFileInput(context.getString(R.string.json_cache)));

                    // Matching is by language name; a language in the packaged list only, or the
                    // cached file only, keeps its packaged choices or is dropped when the copy is
                    // saved.
                    for (VerseLanguage language_clone : copy) {
                        for (VerseLanguage language : cached_languages) {
                            if (language_clone.getLanguage().equals(language.getLanguage())
                                    && !language_clone.equals(language)) {
                                // Carry the user's selection over from the cached copy
                                VerseLanguage.Translation chosen_translation = null;
                                for(VerseLanguage.Translation translation : language.getTranslations()) {
                                    if (translation.isChosen()) {
                                        chosen_translation = translation;
                                        break;
                                    }
                                }
                                // With nothing chosen in the cached file, the packaged defaults
                                // stay in place.
                                if (chosen_translation != null) {
                                    for (VerseLanguage.Translation translation : language_clone.getTranslations()) {
                                        // Exactly the translation with the same name becomes
                                        // chosen; if none matches, all are unchosen.
                                        translation.setChosen(translation.getName().equals(chosen_translation.getName()));
                                    }
                                }
                            }
                        }
                    }
                    // Rewrite the cached copy
                    saveCache(context, copy);
                }
            // Reached only when no exception occurred, so a failure means the next call tries
            // again.
            cacheStale = false;
            return context.openFileInput(context.getString(R.string.json_cache));
        }
        catch (Exception e) {
            Log.e("VerseLanguage", e.getMessage() + "Couldn't return cached file, returning Json packaged with app");
            // The packaged resource is the fallback, so user choices saved in the cache are
            // ignored until the file opens again.
            return context.getResources().openRawResource(R.raw.translations);
        }
    }

    /**
     * Returns true if the cache is not newer than the installation
     * and differs from the Json packaged with the app.
     */
    private static boolean isCacheOutdated(Context context, File cache) throws FileNotFoundException {
        // A cache written after the last install or update is taken to hold the user's choices and
        // is kept.
        if(cache.lastModified() > AlarmUtils.getInstallTime(context)) return false;
        // Compared with deepEquals, so chosen flags count too: a cache differing only in the
        // user's selection is still outdated.
        return !Arrays.deepEquals(
                parseLanguages(context.openFileInput(cache.getName())),
                packagedLanguages
        );
    }

    /**
     * Parse languages held in an InputStream
     *
     * @param in an InputStream providing a JSON array of VerseLanguage objects
     * @return array built from the stream contents or null, if the parsing fails
     */
    private static VerseLanguage[] parseLanguages(InputStream in) {
        // Closing the reader closes the stream too.
        try (InputStreamReader r = new InputStreamReader(in, "utf8")) {
            Gson gson = new Gson();
            return gson.fromJson(r, VerseLanguage[].class);
        }
        catch(Exception e) {
            Log.e("VerseLanguage", "failed to parse translations" + e.getMessage());
            return null;
        }
    }

    /**
     * Save locally cached changes.
     *
     * @param context context whose files the cache is interested in
     * @param languages list to save
     */
    private static void saveCache(Context context, VerseLanguage[] languages) {
        try {
            OutputStreamWriter w =
                    new OutputStreamWriter(context.openFileOutput(context.getString(R.string.json_cache),
                            Context.MODE_PRIVATE));
            // Written as one JSON array of language objects with two-space indentation, the same
            // shape parseLanguages reads.
            JsonWriter json = new JsonWriter(w);
            json.beginArray();
            json.setIndent("  ");
            for(VerseLanguage l : languages) writeLanguage(json, l);
            json.endArray();
            json.close();
        }
        catch (Exception e) {
            Log.e("VerseLanguage", "unable to update local Json cache " + e.getLocalizedMessage());
        }
    }

    /**
     * Choose the named translation, and persist our list
     *
     * @param language a language of the singleton list
     * @param chosen name of the translation to choose
     */
    public static void chooseTranslation(Context context, VerseLanguage language, String chosen) {
        VerseLanguage[] languages = getLanguages(context);
        // Only objects from the live list may be changed, so that the saved list carries the
        // change; indexOf uses equals, so an equal copy also passes even though the change is made
        // on it rather than on the list.
        if (Arrays.asList(languages).indexOf(language) == -1) {
            Log.w("VerseLanguage", "Only allow updating elements in the VerseLanguage singleton");
            return;
        }
        VerseLanguage.Translation[] translations = language.getTranslations();
        for (VerseLanguage.Translation translation : translations) {
            translation.setChosen(chosen.equals(translation.getName()));
        }
        saveCache(context, getLanguages(context));
    }

    /**
     * Write the JSON object for this language
     */
    private static void writeLanguage(JsonWriter json, VerseLanguage language) throws IOException {
        json.beginObject();
        json.name("language").value(language.getLanguage());
        json.name("locales").beginArray();
        Locale[] locales = language.getLocales();
        for (Locale locale : locales) {
            // Only each locale's language code is written, so country or variant parts are lost on
            // the next reload.
            json.value(locale.getLanguage());
        }
        json.endArray();
        VerseLanguage.Translation[] translations = language.getTranslations();
        json.name("translation").beginArray();
        for (VerseLanguage.Translation translation : translations) {
            writeTranslation(json, translation);
        }
        json.endArray();
        json.endObject();
    }

    /** Write out the component parameters of a translation */
    private static void writeTranslation(JsonWriter json, VerseLanguage.Translation translation) throws IOException {
        json.beginObject();
        json.name("name").value(translation.getName());
        json.name("author").value(translation.getAuthor());
        json.name("chosen").value(translation.isChosen());
        json.name("source").value(translation.getSource());
        json.name("link").value(translation.getLink());
        json.endObject();
    }

    /**
     * Falls back to the first translation when none is chosen; an empty array throws here.
     */
    public Translation getDefaultTranslation() {
        for(Translation translation : translations) {
            if(translation.isChosen()) return translation;
        }
        Log.w("VerseLanguage", "Translation in " + language + " has no default");
        return translations[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VerseLanguage that = (VerseLanguage) o;
        if(!this.getLanguage().equals(that.getLanguage())) return false;
        if(!Arrays.equals(this.getLocales(), that.getLocales())) return false;
        return Arrays.deepEquals(this.getTranslations(), that.getTranslations());
    }

    @Override
    public int hashCode() {
        return 31 * (31 * this.getLanguage().hashCode() + Arrays.hashCode(this.getLocales()))
                + Arrays.hashCode(this.getTranslations());
    }
}
