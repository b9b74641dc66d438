/*
 * Applies a like result to the row's count view on the UI thread, skipping it once the fragment is
 * detached.
 */
package app.ranking;

class LikeUiUpdate implements Runnable {
        final boolean isLike;
        final long like;
        final RankLikeTask task;

        LikeUiUpdate(RankLikeTask task, boolean isLike, long like) {
            this.task = task;
            this.isLike = isLike;
            this.like = like;
        }

        @Override
        public void run() {
            if (task.fragment.isAdded())
                task.fragment.setLikeState(isLike, task.likeView, like);
        }
    }
