/*
 * Signs in real AuthViewModel instances against the shared StubServer and drives channel
 * administration calls. The first test checks the results in the view model's flows and in the
 * server's store; the second checks that a non-admin is refused and nothing changes. Each test
 * builds its own view model on the Robolectric application.
 */
package id.landefen.free.data

import id.landefen.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** AuthViewModel's channel administration against the stand-in server; budi is channel 2's admin. */
@RunWith(StubRunner::class)
class AuthViewModelAdminTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun start() {
            stub = startStandIn()
        }

        @AfterClass
        @JvmStatic
        fun stop() = stub.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication()


    /**
     * Returns the view model only once authState has reached Success.
     */
    private fun signedIn(email: String, password: String) = AuthViewModel(app).apply {
        login(email, password)
        await(authState) { it is AuthState.Success }
    }

    @Test
    fun aChannelAdminChangesTheChannelAndItsMembers() {
        val vm = signedIn("budi@landefen.test", "budi123")
        vm.loadAdminChannel(2)
        // loadAdminChannel is asynchronous; the test waits for the first non-null channel.
        assertEquals("Jawa Barat", await(vm.adminChannel) { it != null }!!.name)

        // The name is passed with surrounding spaces; the saved name comes back trimmed.
        vm.updateAdminChannelProfile(2, " Jabar Raya ", "Info baru", false)
        assertEquals("Profil channel disimpan.", await(vm.adminChannelActionState) { it.message != null }.message)
        val saved = vm.adminChannel.value!!
        assertEquals("Jabar Raya" to false, saved.name to saved.reactionsEnabled)
        // Clears the action message so the earlier save message cannot match a later wait on the
        // action state.
        vm.consumeAdminChannelMessage()

        vm.updateAdminChannelMode(2, "private", 50, "9999", 7, "free", 120_000, true)
        val mode = await(vm.adminChannel) { it?.mode == "private" }!!
        assertTrue(mode.hasKey)
        assertEquals(50, mode.maxUsers)
        // The key must reach the server's copy of channel 2, not only the view model.
        assertEquals("9999", stub.store.channel(2)!!.key)

        vm.addChannelMember(2, 3, "warga_channel", "Warga")
        assertEquals("Warga ditambahkan.", await(vm.channelMemberActionState) { it.message != null }.message)
        // After the member is added, the reloaded member list holds exactly that one account.
        assertEquals(listOf("Sari Wulandari"), await(vm.channelMembers) { it.isNotEmpty() }.map { it.name })
    }

    @Test
    fun anotherAccountMayNotChangeTheChannel() {
        val vm = signedIn("sari@landefen.test", "sari123")
        // This account is not channel 2's admin, so the call must end in an error state and leave
        // the server's lock flag false.
        vm.setAdminChannelLock(2, true, "Rapat", false)
        val state = await(vm.adminChannelActionState) { it.message != null }
        assertTrue(state.isError)
        assertEquals("Anda bukan admin channel ini.", state.message)
        assertFalse(stub.store.channel(2)!!.locked)
    }
}
