/*
 * Shows one week's verse page inside a view pager. newInstance stores the week number in the
 * argument bundle, onAttach keeps the host context, onCreateView inflates the page layout, and
 * onViewCreated fills in the title, verse text, text size and a background picture chosen from the
 * week's season. The host must be a CalendarActivity, since the verse text is fetched from it.
 */
package il.org.garvetix.calendarofthesoul;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Container for a single page of verses to be used by a view pager
 */
public class VerseFragment extends Fragment {

    /**
     * Host context saved in onAttach, which runs before the view callbacks, so onViewCreated and
     * loadBackground can use it.
     */
    private Context context;

    /** Return a drawable suitable for a landscape layout for season */
    private int landscapeDrawable(WeekSeason.Season season) {
        switch (season) {
            case AUTUMN:
                return R.drawable.autumn_landscape;
            case WINTER:
                return R.drawable.winter_landscape;
            case SPRING:
                return R.drawable.spring_landscape;
            case SUMMER:
            default:
                return R.drawable.summer_landscape;
        }
    }

    /** Return portrait drawable for season */
    private int portraitDrawable(WeekSeason.Season season, boolean second_half) {
        // Each season has two portrait pictures, picked by the half of the season the week falls
        // in. For example, week 30 is autumn at offset 4 of 9 weeks; 2*4 = 8 is not above 9, so
        // autumn1_portrait is used.
        switch (season) {
            case AUTUMN:
                return second_half ? R.drawable.autumn2_portrait : R.drawable.autumn1_portrait;
            case WINTER:
                return second_half ? R.drawable.winter2_portrait : R.drawable.winter1_portrait;
            case SPRING:
                return second_half ? R.drawable.spring2_portrait : R.drawable.spring1_portrait;
            case SUMMER:
            default:
                return second_half ? R.drawable.summer2_portrait : R.drawable.summer1_portrait;
        }
    }

    /** Factory method creating a fragment for the given week */
    public static VerseFragment newInstance(int week_num) {
        Log.d("VerseFragment", "newInstance(" + week_num + ")");
        VerseFragment fragment = new VerseFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read back in onViewCreated.
        bundle.putInt("week_num", week_num);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Load the background into the view */
    private void loadBackground(View view, WeekSeason week_season) {
        int photo_id;
        ImageView background = view.findViewById(R.id.background);
        // With backgrounds turned off, the view is cleared so a picture loaded earlier does not
        // stay on screen.
        if (!SettingsActivity.isBackgroundEnabled(context)) {
            Glide.with(view).clear(background);
            return;
        }
        // Only landscape and portrait are handled directly; any other orientation value is logged
        // and treated as portrait.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                photo_id = landscapeDrawable(week_season.getSeason());
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                photo_id = portraitDrawable(week_season.getSeason(), week_season.isInSecondHalf());
                break;
            default:
                Log.e("VerseFragment", "Orientation is " + orientation + ", assuming ORIENTATION_PORTRAIT");
                photo_id = portraitDrawable(week_season.getSeason(), week_season.isInSecondHalf());
        }
        Glide.with(view).load(photo_id).into(background);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are always set by newInstance; a fragment made any other way has none and
        // fails here.
        Bundle args = getArguments();
        int week_num = args.getInt("week_num");
        WeekSeason week = new WeekSeason(week_num);
        Log.d("VerseFragment", "onViewCreated(" + week_num + ")");
        String holiday = week.getHolidayName(context);
        // A holiday name goes on its own line in parentheses; for example, week 11 gets the St
        // John name, and most weeks get none.
        String holiday_prefix = holiday != null ? "\n(" + holiday + ")" : "";
        TextView title = view.findViewById(R.id.verse_title);
        // The shown number is week_num + 1, so index 0 reads as week 1. It is formatted with the
        // verse language's first locale, so the digits follow that language.
        title.setText(
                getText(R.string.week) + " "
                        + String.format(SettingsActivity.getVerseLanguage(requireContext()).getLocales()[0], "%d", week_num + 1) +
                        holiday_prefix
        );
        TextView verse_view = view.findViewById(R.id.verse_text);
        // The cast throws if the fragment is hosted by any other activity.
        verse_view.setText(((CalendarActivity) context).getVerse(week_num));
        verse_view.setTextSize(SettingsActivity.getVerseTextSize(context));
        loadBackground(view, week);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.verse_fragment, container, false);
    }

}
