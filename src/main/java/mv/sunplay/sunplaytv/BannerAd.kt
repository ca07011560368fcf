/*
 * Holds one banner ad as an integer id paired with its URL string.
 */
package mv.sunplay.sunplaytv

data class BannerAd(val id: Int, val bannerUrl: String)
