/*
 * Pairs an integer duration with the list of BannerAd entries.
 */
package mv.sunplay.sunplaytv

data class BannerApiResponse(val duration: Int, val banners: List<BannerAd>)
