/*
 * Runs on the UI thread to apply a like result to the task's TextView, and skips it once the
 * fragment is no longer added.
 */
package app.ranking;

class LikeUiUpdater implements Runnable {
    private final boolean liked;
    private final long like;
    private final LikeTask task;

    LikeUiUpdater(LikeTask task, boolean liked, long like) {
        this.task = task;
        this.liked = liked;
        this.like = like;
    }

    @Override
    public void run() {
        if (task.fragment.isAdded()) {
            task.fragment.setLikeState(liked, task.view, like);
        }
    }
}
