/*
 * Hosts the show grid and wires the toolbar to it. At creation it checks Orbot and may prompt the
 * user, the search action drives searches and the popular list through the fragment, and two menu
 * items open other screens. The fragment reference set in onCreate is used by the search
 * listeners, so onCreate must run before the menu is built.
 */
package com.ralvono;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.ralvono.fragments.TVShowFragment;
import com.ralvono.utils.OrbotUtils;
import com.ralvono.utils.Settings;

/**
 * Hosts TVShowFragment. The search action shows search results in its grid, and closing the search
 * shows the popular shows again.
 */
public class MainActivity extends AppCompatActivity {

    private TVShowFragment tvShowFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Found in the inflated layout; both search listeners call into it, so the layout must
        // declare a fragment with this id.
        tvShowFragment = (TVShowFragment) getSupportFragmentManager().findFragmentById(R.id.tvShowFragment);

        OrbotUtils orbotUtils = new OrbotUtils(this);
        // If Orbot is installed and running, nothing happens. If it is installed but stopped, the
        // user is asked to start it. If it is missing, the install prompt appears only while the
        // settings still allow it.
        if (orbotUtils.isOrbotInstalled()) {
            if (!orbotUtils.isOrbotRunning()) {
                orbotUtils.requestOrbotStart(this);
            }
        } else if (new Settings(this).getShowOrbotInstallPrompt()) {
            orbotUtils.requestOrbotInstall(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Search mode is set before the fetch starts, so the fragment is already in that
                // mode when the task delivers its results.
                tvShowFragment.startSearchMode();
                // A non-null query makes the task search rather than fetch popular shows, and each
                // submit starts a new task.
                tvShowFragment.new FetchPopularOrSearchImagesTask(query).execute();
                searchView.clearFocus();
                // True marks the submit as handled, so the SearchView does not run its own default
                // search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves typing to the SearchView; a fetch happens only on submit.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning false here would keep the search field from expanding.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                tvShowFragment.stopSearchMode();
                // A null query brings back the popular shows.
                tvShowFragment.new FetchPopularOrSearchImagesTask(null).execute();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_health_check) {
            startActivity(new Intent(this, HealthCheckActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
