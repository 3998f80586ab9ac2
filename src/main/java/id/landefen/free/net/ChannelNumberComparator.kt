package id.landefen.free.net

import id.landefen.free.data.ChannelInfo

/** Orders channels by their number. */
class ChannelNumberComparator : Comparator<ChannelInfo> {
    /**
     * Channels with equal numbers compare as 0, so a stable sort keeps their input order.
     */
    override fun compare(a: ChannelInfo, b: ChannelInfo): Int = compareValues(a.number, b.number)
}
