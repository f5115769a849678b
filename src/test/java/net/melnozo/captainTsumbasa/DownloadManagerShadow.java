package net.melnozo.captainTsumbasa;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/** Robolectric's DownloadManager cursor lacks isAfterLast, which DownloadService's search by description walks with. */
@Implements(DownloadManager.class)
public class DownloadManagerShadow extends ShadowDownloadManager {

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // The cursor is wrapped rather than copied, so the rows stay Robolectric's and only
        // isAfterLast changes.
        return new CursorWrapper(super.query(query)) {
            @Override
            public boolean isAfterLast() {
                // Once a move passes the last row, the position equals getCount, for example 2 for
                // two rows.
                return getPosition() >= getCount();
            }
        };
    }
}
