// Stand-in for the Crosswalk web runtime (org.xwalk.core), which no registry serves: see README.
package org.xwalk.core;

import android.app.Activity;

public abstract class XWalkActivity extends Activity {

    private boolean ready;

    protected abstract void onXWalkReady();

    // The runtime counts as ready the first time the activity resumes, after onCreate has set its views.
    @Override
    protected void onResume() {
        super.onResume();
        if (!ready) {
            ready = true;
            onXWalkReady();
        }
    }
}
