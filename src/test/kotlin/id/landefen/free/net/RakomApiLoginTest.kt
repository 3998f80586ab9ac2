/*
 * Signs in, refreshes and registers through RakomApi and loginRequest against StubServer, and
 * checks how the client's ApiResult reports the server's error answers.
 */
package id.landefen.free.net

import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Sign-in through the app's own REST client against the stand-in server on 443 (the test hosts file points
 * app-server.example here; the JVM trusts the stand-in's certificate).
 */
@RunWith(StubRunner::class)
class RakomApiLoginTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = startStandIn()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() = stub.shutdown()
    }

    @Test
    fun loginThenRefreshReplacesTheSession() = runBlocking {
        // The email, typed with spaces and capitals, comes back trimmed and in lower case.
        val login = (loginRequest(" Budi@Landefen.test ", "budi123") as ApiResult.Success).data
        assertEquals("budi@landefen.test", login.email)
        assertEquals("Budi Santoso", login.name)

        val refreshed = (RakomApi.refresh(login.refreshToken, login.accessToken) as ApiResult.Success).data
        assertNotEquals(login.accessToken, refreshed.accessToken)
        // Refreshing again with the tokens the first refresh replaced is answered 401, so a
        // refresh token works only once.
        val stale = RakomApi.refresh(login.refreshToken, login.accessToken) as ApiResult.Error
        assertEquals(401, stale.statusCode)
    }

    @Test
    fun registerMakesAnUnverifiedAccountThatCanSignIn() = runBlocking {
        val reg = (RakomApi.register("Eka Putri", "eka@landefen.test", "eka12345", "id", "Jawa Barat", "Bandung", null, null)
            as ApiResult.Success).data
        // The new account is not yet verified, and it can still sign in.
        assertFalse(reg.isVerified)
        assertEquals("eka@landefen.test", reg.email)
        val login = (loginRequest("eka@landefen.test", "eka12345") as ApiResult.Success).data
        assertEquals("Eka Putri", login.name)
    }

    @Test
    fun wrongPasswordAndUnknownEmailTakeTheClientsErrorPaths() = runBlocking {
        // A wrong password gives 401 with the code INVALID_CREDENTIALS; an unknown email gives
        // 404, and the error carries the email back.
        val wrong = loginRequest("budi@landefen.test", "salah") as ApiResult.Error
        assertEquals(401, wrong.statusCode)
        assertEquals("INVALID_CREDENTIALS", wrong.code)
        val unknown = loginRequest("siapa@landefen.test", "x") as ApiResult.Error
        assertEquals(404, unknown.statusCode)
        assertEquals("siapa@landefen.test", unknown.email)
    }
}
