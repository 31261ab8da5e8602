/*
 * Keeps one DetailLayout for its whole life and passes the clicked view to its onInstallClick
 * through dispatch, so the panel alone decides what the click does.
 */
package androids.support.v11.layout;

import android.view.View;

/**
 * Forwards clicks to DetailLayout's onInstallClick.
 */
final class InstallClickListener implements View.OnClickListener {
    private final DetailLayout target;

    private void dispatch(View view) {
        this.target.onInstallClick(view);
    }

    public InstallClickListener(DetailLayout detailLayout) {
        this.target = detailLayout;
    }

    @Override
    public final void onClick(View view) {
        dispatch(view);
    }
}
