/*
 * Shows a ViewFlipper over the tuner that starts on the page last passed to setCurrentItem and
 * moves to the next page on each tap.
 */
package pl.weldevo.toolstuner;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

/**
 * The pager shown over the tuner: page 0 the app's name, page 1 the more-apps page. It opens on the
 * page set by setCurrentItem, and a tap shows the next page.
 */
public class ViewPagerFragment extends Fragment {
    /**
     * Static so that a value set before the fragment exists is used when its view is built; it is
     * shared by all instances.
     */
    private static int currentItem = 0;

    public static void setCurrentItem(int item) {
        currentItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewFlipper pager = (ViewFlipper)inflater.inflate(R.layout.view_pager, container, false);
        pager.setDisplayedChild(currentItem);
        pager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ViewFlipper wraps from the last child back to the first, so taps cycle through
                // the pages.
                pager.showNext();
            }
        });
        return pager;
    }
}
