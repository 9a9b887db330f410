package com.ralvono;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches MainActivity under Robolectric, its host here, against the
 * stand-ins, and prints what the home screen shows. It asserts nothing and is not part of the test
 * run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        StandIns.pointSettingsAtStandIns(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.waitFor(() -> activity.findViewById(R.id.popularProgressBar).getVisibility() == View.INVISIBLE);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        }
        System.out.println("Heading: " + ((TextView) activity.findViewById(R.id.headingText)).getText());
        RecyclerView grid = activity.findViewById(R.id.popularTVShows);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A tap tells the poster's show, as the details screen it opens is for that TMDB id.
            MainActivityTest.tapPoster(grid, i);
            View poster = grid.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("Poster " + (i + 1) + ": TMDB id "
                    + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("tmdbId")
                    + ", " + poster.getWidth() + "x" + poster.getHeight() + " px");
        }
    }
}
