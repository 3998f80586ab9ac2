/*
 * Reacts to each announcement-list emission by asking the activity whether to show the next
 * announcement.
 */
package id.landefen.free

import id.landefen.free.net.AnnouncementItem

import kotlinx.coroutines.flow.FlowCollector

internal class PublicAnnouncementsCollector(private val activity: MainActivity) : FlowCollector<List<AnnouncementItem>> {
    /**
     * The list itself is ignored; the activity decides what to show.
     */
    override suspend fun emit(list: List<AnnouncementItem>) {
        activity.maybeShowNextPublicAnnouncement()
    }
}
