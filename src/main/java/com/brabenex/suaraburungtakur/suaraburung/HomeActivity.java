/*
 * Builds the launcher list in onCreate. add pairs each screen class with its title in two parallel
 * lists in the same order, and the list view shows the titles. A tap uses its row position to pick
 * the class at the same index and starts that screen.
 */
package com.brabenex.suaraburungtakur.suaraburung;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher, and the audio screens' parent (R.array.activity_000_classes): lists the screens and opens the one tapped. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to titles: index i of both lists describes the same row, which onItemClick relies
     * on.
     */
    private final List<Class<?>> screens = new ArrayList<Class<?>>();
    private final List<String> titles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        add(Audio266490.class, R.string.Audio266490_activity_title);
        add(Audio266491.class, R.string.Audio266491_activity_title);
        add(Audio266492.class, R.string.Audio266492_activity_title);
        add(Audio266493.class, R.string.Audio266493_activity_title);
        add(Audio266494.class, R.string.Audio266494_activity_title);
        add(Audio266495.class, R.string.Audio266495_activity_title);
        add(Audio266496.class, R.string.Audio266496_activity_title);
        add(Audio266497.class, R.string.Audio266497_activity_title);
        add(Audio266498.class, R.string.Audio266498_activity_title);
        add(Audio266499.class, R.string.Audio266499_activity_title);
        add(Audio266500.class, R.string.Audio266500_activity_title);
        // The preferences screen is added last, so it is the bottom row.
        add(PodcastPreferences.class, R.string.options_menu_preferences);
        ListView listView = new ListView(this);
        // The adapter shows the titles list, which is complete by this point, one title per
        // simple_list_item_1 row.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    private void add(Class<?> screen, int titleId) {
        screens.add(screen);
        // The title is resolved to a string once, when the activity is created.
        titles.add(getString(titleId));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes screens directly, because each row comes from the title at the same
        // index.
        startActivity(new Intent(this, screens.get(position)));
    }
}
