/*
 * Shows one list row per screen class, titled from a string resource whose name is the class's
 * simple name plus "_activity_title". A tap opens the class at the same position.
 */
package com.selratia.rauf_raik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home screen: lists the playlist screens by title and opens the chosen one.
 */
public class Dashboard extends AppCompatActivity {

    /**
     * The array order is the list order, and each class needs a string such as
     * Audio565236_activity_title. A missing one gives identifier 0, and getString then throws
     * Resources.NotFoundException.
     */
    static final Class<?>[] SCREENS = {
            Audio565236.class,
            Audio565234.class,
            Audio565237.class,
            Audio565238.class,
            Audio565239.class,
            Audio565240.class,
            Audio565242.class,
            Audio565244.class,
            Audio565245.class,
            Audio565246.class,
            Audio565247.class,
            Audio565248.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(getResources().getIdentifier(SCREENS[i].getSimpleName() + "_activity_title",
                    "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's titles were built in SCREENS order, so the row position indexes
                // the class directly.
                startActivity(new Intent(Dashboard.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
