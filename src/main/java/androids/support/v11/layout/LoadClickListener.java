/*
 * Keeps one DetailLayout for its whole life and passes each clicked view to its onLoadClick
 * through dispatch; it holds no state beyond that target.
 */
package androids.support.v11.layout;

import android.view.View;

/**
 * Forwards clicks to DetailLayout's onLoadClick.
 */
final class LoadClickListener implements View.OnClickListener {
    private final DetailLayout target;

    private void dispatch(View view) {
        this.target.onLoadClick(view);
    }

    public LoadClickListener(DetailLayout detailLayout) {
        this.target = detailLayout;
    }

    @Override
    public final void onClick(View view) {
        dispatch(view);
    }
}
