/*
 * Sealed row kinds, a text Header or one of two Channel wrappers, so a when over them can be
 * exhaustive.
 */
package mv.sunplay.sunplaytv

sealed interface MainScreenItem {
    data class Header(val title: String) : MainScreenItem
    data class RashuTvChannelItem(val channel: Channel) : MainScreenItem
    data class LiveStreamChannelItem(val channel: Channel) : MainScreenItem
}
