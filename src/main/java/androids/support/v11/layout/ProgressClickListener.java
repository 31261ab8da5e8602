/*
 * Keeps one DetailLayout for its whole life and passes the clicked view to its onProgressClick
 * through dispatch, leaving download, install or launch to the panel.
 */
package androids.support.v11.layout;

import android.view.View;

/**
 * Forwards clicks to DetailLayout's onProgressClick.
 */
final class ProgressClickListener implements View.OnClickListener {
    private final DetailLayout target;

    private void dispatch(View view) {
        this.target.onProgressClick(view);
    }

    public ProgressClickListener(DetailLayout detailLayout) {
        this.target = detailLayout;
    }

    @Override
    public final void onClick(View view) {
        dispatch(view);
    }
}
