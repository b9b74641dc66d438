/*
 * Runs on the main thread and applies the count and icon to the TextView held by the LikeTask, but
 * only while the fragment is still attached.
 */
package app.ranking;

class LikeUiUpdater implements Runnable {

    final LikeTask task;
    final boolean liked;
    final long likeCount;

    LikeUiUpdater(LikeTask task, boolean liked, long likeCount) {
        this.task = task;
        this.liked = liked;
        this.likeCount = likeCount;
    }

    @Override
    public void run() {
        if (task.fragment.isAdded()) {
            task.fragment.setLikeState(liked, task.view, likeCount);
        }
    }
}
