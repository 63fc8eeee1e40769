// Stand-in for the RuStore review SDK (ru.rustore.sdk.review, not served by any registry here):
// the review form is "shown" at once, and once a review is left the store answers
// RuStoreReviewExists, as the real one does.
package ru.rustore.sdk.review

import android.content.Context
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.review.errors.RuStoreReviewExists

class ReviewInfo internal constructor()

class RuStoreReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> =
        if (RuStoreReviewManagerFactory.ocenka) Task.oshibka(RuStoreReviewExists()) else Task.uspekh(ReviewInfo())

    fun launchReviewFlow(info: ReviewInfo): Task<Unit> {
        RuStoreReviewManagerFactory.ocenka = true
        return Task.uspekh(Unit)
    }
}

object RuStoreReviewManagerFactory {
    /** Оценка уже оставлена (в этом процессе). */
    @Volatile internal var ocenka = false
    fun create(context: Context): RuStoreReviewManager = RuStoreReviewManager()
}
