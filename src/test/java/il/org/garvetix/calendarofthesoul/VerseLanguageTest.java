/*
 * Tests how the verse languages and their translations are loaded and chosen. It also holds the
 * static reset that every Robolectric test class here calls first. Because VerseLanguage keeps its
 * lists in static fields that outlive a single test, resetLanguages clears them, so each test
 * loads the lists again as a fresh app start would.
 */
package il.org.garvetix.calendarofthesoul;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VerseLanguageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The lists are kept in static fields: a test starts as a new start of the app does */
    static void resetLanguages() throws Exception {
        // These names must match VerseLanguage's static fields. If one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test that calls this method
        // fails.
        for (String name : new String[]{"packagedLanguages", "cachedLanguages", "cacheStale"}) {
            Field field = VerseLanguage.class.getDeclaredField(name);
            field.setAccessible(true);
            // Both lists go back to null, and cacheStale goes back to TRUE.
            field.set(null, name.equals("cacheStale") ? Boolean.TRUE : null);
        }
    }

    @Before
    public void freshLanguages() throws Exception {
        resetLanguages();
    }

    @Test
    public void chosenTranslationSurvivesANewStart() throws Exception {
        VerseLanguage english = VerseLanguage.getLanguages(context)[0];
        VerseLanguage.chooseTranslation(context, english, "en_free");
        // A reset after choosing shows that the choice is stored outside the static lists.
        resetLanguages();

        assertEquals("en_free", SettingsActivity.getTranslationVersion(context).getName());
        String[] verses = AlarmUtils.loadTranslationArray(context);
        assertEquals(52, verses.length);
        assertEquals("en_free: verse of week 1", verses[0]);
    }

    @Test
    public void outdatedCacheTakesThePackagedListAndKeepsTheChoice() throws Exception {
        File cache = new File(context.getFilesDir(), context.getString(R.string.json_cache));
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(("[{\"language\":\"English\",\"locales\":[\"en\"],\"translation\":["
                    + "{\"name\":\"en_literal\",\"author\":\"Old\",\"chosen\":false,\"source\":\"s\",\"link\":\"\"},"
                    + "{\"name\":\"en_free\",\"author\":\"Free\",\"chosen\":true,\"source\":\"placeholder\",\"link\":\"\"}]}]")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A modification time of 0 dates the cache to the epoch, so it counts as outdated and the
        // packaged list is taken. The "Literal" author in place of "Old" shows this, while the
        // en_free choice the cache held is kept.
        cache.setLastModified(0);

        VerseLanguage[] languages = VerseLanguage.getLanguages(context);
        assertEquals(2, languages.length);
        assertEquals("Literal", languages[0].getTranslations()[0].getAuthor());
        assertEquals("en_free", languages[0].getDefaultTranslation().getName());
        assertEquals("de_original", languages[1].getDefaultTranslation().getName());

        resetLanguages();
        // After another reset the languages read back equal, so the merged result persists across
        // a new start.
        assertArrayEquals(languages, VerseLanguage.getLanguages(context));
    }
}
