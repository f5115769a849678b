package net.melnozo.captainTsumbasa.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.melnozo.captainTsumbasa.R;
import net.melnozo.captainTsumbasa.fragment.FragmentVideoList;
import net.melnozo.captainTsumbasa.utils.GoogleLibs;

/**
 * Launcher: shows the video list. The fragment gets its GoogleLibs before it is shown, and no
 * upload-date filter.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The fragment gets GoogleLibs through a setter, not through the arguments Bundle, so it
        // is there only on this freshly made instance.
        GoogleLibs googleLibs = new GoogleLibs(this);

        Bundle arguments = new Bundle();
        // An empty "uploaded" is how the list is told to apply no upload-date filter.
        arguments.putString("uploaded", "");
        FragmentVideoList fragmentVideoList = new FragmentVideoList();
        fragmentVideoList.setArguments(arguments);
        fragmentVideoList.setGoogleLibs(googleLibs);

        // replace, so a fragment restored after a rotation (without its GoogleLibs) gives way
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragmentVideoList)
                .commit();
    }
}
