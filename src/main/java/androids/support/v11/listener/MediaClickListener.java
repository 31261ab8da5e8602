/*
 * TotalLayout implements this and passes itself to both VideoLayout and DetailLayout, so events
 * from either child reach the same handler.
 */
package androids.support.v11.listener;

/**
 * What VideoLayout reports: the ad closed, the button's shake, the end of the video, its start,
 * and the clicks that ask for a download or an install (the int says which view asked).
 */
public interface MediaClickListener {
    void destroy();

    void animation();

    void completion();

    void playing();

    void download(int status);

    void install(int status);
}
