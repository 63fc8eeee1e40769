// Stand-in for the RuStore review SDK's "review already left" error.
package ru.rustore.sdk.review.errors

class RuStoreReviewExists : Exception("Отзыв уже оставлен")
