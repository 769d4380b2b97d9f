/*
 * Builds the settings screen from R.xml.preferences, bound to the same private preferences file
 * that SettingsActivity reads. It fills the language and translation lists at runtime from
 * VerseLanguage. onCreate fills the screen the first time; after a setting changes,
 * PreferenceChangeListener calls the public update methods so summaries, choices and titles follow
 * the new values.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.threeten.bp.LocalTime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handle Settings screen when user chooses Settings from the Options menu.
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Walks the tree depth first, appending to outputTree and returning it. Leaf preferences are
     * added, categories are added after their children, and screens contribute only their
     * children.
     */
    private ArrayList<Preference> flattenPreferences(
            Preference inputTree,
            ArrayList<Preference> outputTree) {
        boolean bContainer = false;
        if (inputTree instanceof PreferenceCategory) {
            bContainer = true;
        } else if (inputTree instanceof PreferenceScreen) {
            bContainer = true;
        }

        if (bContainer) {
            PreferenceGroup root = (PreferenceGroup)inputTree;
            int total = root.getPreferenceCount();
            for (int x = 0; x < total; ++x) {
                flattenPreferences(root.getPreference(x), outputTree);
            }

            if (inputTree instanceof PreferenceCategory) {
                outputTree.add(inputTree);
            }
        } else {
            outputTree.add(inputTree);
        }

        return outputTree;
    }

    private void setupLocalePreference() {
        ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_locale));
        // The bare language code of the stored language, the same form as the entry values below.
        String currLang = SettingsActivity.getVerseLanguage(getActivity()).getLocales()[0].getLanguage();

        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> languages = new ArrayList<>();
        VerseLanguage[] langs = VerseLanguage.getLanguages(getActivity());
        int selectedLang = 0;
        int nCurrLang = 0;

        for (VerseLanguage currLanguage : langs) {
            names.add(currLanguage.getLanguage());
            // Entry values are the first locale's language code, the form findLanguage compares
            // against.
            languages.add(currLanguage.getLocales()[0].getLanguage());
            Locale[] locales = currLanguage.getLocales();
            for (Locale currLocale : locales) {
                if (currLocale.getLanguage().equals(currLang)) {
                    // The last language with any locale matching the current language wins; index
                    // 0 is used when none matches.
                    selectedLang = nCurrLang;
                }
            }
            ++nCurrLang;
        }
        pref.setEntries(names.toArray(new CharSequence[names.size()]));
        pref.setEntryValues(languages.toArray(new CharSequence[languages.size()]));
        pref.setValueIndex(selectedLang);
    }

    public void updateNotifyTimeSummary() {
        Preference pref = findPreference(getString(R.string.pref_notify_time));
        LocalTime time = SettingsActivity.getNotifyTime(pref.getContext());
        pref.setSummary(AlarmUtils.formatTime(time));
    }

    public void updateTranslationPreference() {
        ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_translation));
        VerseLanguage currLang = SettingsActivity.getVerseLanguage(getActivity());
        VerseLanguage.Translation currTrans =
                SettingsActivity.getTranslationVersion(getActivity());

        List<CharSequence> names = new ArrayList<>();
        List<CharSequence> versions = new ArrayList<>();
        VerseLanguage.Translation[] trans = currLang.getTranslations();
        int selectedTrans = 0;
        int nCurrTrans = 0;

        for (VerseLanguage.Translation currTran : trans) {
            names.add(currTran.getAuthor());
            versions.add(currTran.getName());
            // The selection comes from the translation flagged as chosen, while the summary's
            // author comes from getTranslationVersion.
            if (currTran.isChosen()) {
                selectedTrans = nCurrTrans;
            }
            ++nCurrTrans;
        }
        pref.setEntries(names.toArray(new CharSequence[names.size()]));
        pref.setEntryValues(versions.toArray(new CharSequence[versions.size()]));
        pref.setValueIndex(selectedTrans);
        // For example, the second of three translations shows as "Author (2/3)", with the number
        // formatted in the language's locale.
        pref.setSummary(currTrans.getAuthor() + " (" +
                String.format(SettingsActivity.getVerseLanguage(getActivity()).getLocales()[0], "%d", selectedTrans + 1) +
                "/" + currLang.getTranslations().length + ")");
    }

    public void refreshTitles() {
        // Refresh titles to current language
        ArrayList<Preference> result = new ArrayList<>();
        result = flattenPreferences(getPreferenceScreen(), result);

        for (Preference p : result) {
            // Each preference's context gets the locale before its title resource is reloaded, so
            // setTitle resolves the string in the new language. Preferences without a title
            // resource (0) keep their text.
            AlarmUtils.applyLocale(p.getContext());
            int title = p.getTitleRes();
            if (title != 0) {
                p.setTitle(title);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager prefMgr = getPreferenceManager();

        // Name and mode must be set before addPreferencesFromResource so the inflated preferences
        // read and write the shared file.
        prefMgr.setSharedPreferencesName(getString(R.string.shared_prefs));
        prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.preferences);

        // These run after inflation, since findPreference needs the inflated screen.
        setupLocalePreference();
        updateTranslationPreference();
        updateNotifyTimeSummary();
    }
}
