package app.ranking;

/**
 * Applies a finished like result to the tapped row's like view on the main thread, skipping it
 * when the fragment is no longer attached.
 */
class LikeResultCallback implements Runnable {
   final RankFragment3.LikeTask task;
   final boolean liked;
   final long likeCount;

   LikeResultCallback(RankFragment3.LikeTask task, boolean liked, long likeCount) {
      this.task = task;
      this.liked = liked;
      this.likeCount = likeCount;
   }

   @Override
   public void run() {
      if (this.task.fragment.isAdded()) {
         this.task.fragment.setLikeCount(this.liked, this.task.likeView, this.likeCount);
      }

   }
}
