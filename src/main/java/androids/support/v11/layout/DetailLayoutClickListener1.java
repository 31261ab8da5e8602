package androids.support.v11.layout;

import android.view.View;

/**
 * Forwards clicks to DetailLayout's _lambda$_androids_support_v11_layout_DetailLayout_9502. The
 * target must be a DetailLayout, or the cast throws.
 */
final class DetailLayoutClickListener1 implements View.OnClickListener {
    private final Object target;

    private void dispatch(View view) {
        ((DetailLayout) this.target)._lambda$_androids_support_v11_layout_DetailLayout_9502(view);
    }

    public DetailLayoutClickListener1(Object obj) {
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        dispatch(view);
    }
}
