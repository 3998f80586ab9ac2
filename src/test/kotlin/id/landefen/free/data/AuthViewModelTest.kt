/*
 * Checks AuthViewModel's sign-in, email verification and settings sync against the shared
 * StubServer, through the view model's flows, UserDataStore and the server's account records. The
 * signIn helper waits for the first settled auth state, so one test can assert success, error or
 * an unverified account alike. The last test spoils the stored access token to show that settings
 * writes recover by refreshing the session.
 */
package id.landefen.free.data

import id.landefen.free.net.LoginResult
import id.landefen.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** AuthViewModel against the stand-in server, which the test JVM reaches as app-server.example. */
@RunWith(StubRunner::class)
class AuthViewModelTest {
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
    private val store = UserDataStore(app)


    /**
     * Waits past Idle and Loading and returns whatever settled state comes next, success or not.
     */
    private fun AuthViewModel.signIn(email: String, password: String): AuthState {
        login(email, password)
        return await(authState) { it != AuthState.Idle && it != AuthState.Loading }
    }

    @Test
    fun loginStoresTheSessionAndTheProfile() = runBlocking {
        val vm = AuthViewModel(app)
        // Success carries the display name, so equality checks the name as well.
        assertEquals(AuthState.Success("Budi Santoso"), vm.signIn("budi@landefen.test", "budi123"))

        // The session and profile must be persisted in UserDataStore, not only held in the view
        // model.
        assertTrue(store.isLoggedIn())
        assertEquals("Semarang", store.getUserProfile()?.city)
        assertEquals("Budi Santoso", vm.loggedInUser.value)
        assertEquals("Semarang", vm.userProfile.value?.city)
        assertFalse(vm.locationRequired.value)
    }

    @Test
    fun aWrongPasswordShowsTheServersError() {
        val vm = AuthViewModel(app)
        assertEquals(AuthState.Error("Email atau kata sandi salah."), vm.signIn("budi@landefen.test", "salah"))
    }

    @Test
    fun anUnverifiedAccountVerifiesWithTheCodeSentToIt() = runBlocking {
        val vm = AuthViewModel(app)
        val state = vm.signIn("citra@landefen.test", "citra123")
        assertTrue(state is AuthState.Unverified)
        assertFalse(store.getIsVerified())

        vm.resendVerification("citra@landefen.test", "citra123")
        await(vm.authState) { it is AuthState.VerificationSent }
        // getValue throws if no verification code was issued under that key.
        val otp = synchronized(stub.store) { stub.store.otps.getValue("verify:4").code }
        vm.verifyEmailOtp(otp)

        // Verification sets both the view model flag and the stored flag.
        assertTrue(await(vm.isVerified) { it })
        assertTrue(store.getIsVerified())
    }

    @Test
    fun settingsAreSavedAndReadBackThroughTheServerAfterTheAccessTokenWentStale() = runBlocking {
        val vm = AuthViewModel(app)
        vm.signIn("sari@landefen.test", "sari123")
        // Written while the access token is still valid, before the token is spoiled.
        vm.setHidePttButton(true)
        await(vm.hidePttButton) { it }
        // The server refuses the stale token with a 401; the view model refreshes the session once and retries.
        store.updateTokens(LoginResult("", "", true, "", "stale", store.getRefreshToken()!!, "", ""))
        vm.setDmEnabled(false)
        await(vm.dmEnabled) { !it }

        // A fresh view model must read the setting back on its own, without the first one's
        // in-memory state.
        val fresh = AuthViewModel(app)
        assertTrue(await(fresh.hidePttButton) { it })
        assertFalse(store.dmEnabled.first())
        assertEquals(null, vm.dmEnabledError.value)
        // The server's account confirms that the retried write really reached it.
        assertFalse(stub.store.account("sari@landefen.test")!!.dmEnabled)
    }
}
