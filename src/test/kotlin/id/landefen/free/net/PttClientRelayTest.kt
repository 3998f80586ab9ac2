/*
 * Connects two PttClients to StubServer on channel 1 and checks the talk relay between them. Each
 * client reports to an Events, whose proxy queues every callback with its arguments; Events.await
 * then reads that queue until the named callback arrives, dropping the others. connect opens a
 * session straight in the server's store to get the WebSocket token, and returns once onAuthOk
 * gives the client's id.
 */
package id.landefen.free.net

import id.landefen.free.data.ChannelMember
import id.landefen.free.data.StubRunner
import id.landefen.free.data.startStandIn
import id.landefen.stubs.StubServer
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Two of the app's own PttClients over the WebSocket against the stand-in server on 443: one talks, the
 * other hears the talk start, its frames and its end; a second talker meets busy.
 */
@RunWith(StubRunner::class)
class PttClientRelayTest {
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

    private val clients = mutableListOf<PttClient>()

    /** Every callback a client gets, by method name and arguments. */
    private class Events {
        val queue = LinkedBlockingQueue<Pair<String, List<Any?>>>()
        // Object's equals, hashCode and toString are answered here and not queued. Every other
        // method is queued and returns null, which suits callbacks that return nothing.
        val callbacks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PttClient.Callbacks::class.java)) { proxy, m, args ->
            when (m.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "Events"
                else -> { queue += m.name to args.orEmpty().toList(); null }
            }
        } as PttClient.Callbacks

        fun await(name: String, test: (List<Any?>) -> Boolean = { true }): List<Any?> {
            val deadline = System.currentTimeMillis() + 10_000
            while (true) {
                // The wait shrinks to the time left, so the 10 s covers all skipped events
                // together; once the time is used up, poll returns at once with null.
                val (n, args) = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no $name")
                if (n == name && test(args)) return args
            }
        }
    }

    @After
    fun stop() = clients.forEach { it.disconnect() }

    private fun connect(email: String, events: Events): Pair<PttClient, Int> {
        val token = synchronized(stub.store) { stub.store.open(stub.store.account(email)!!, null).ws }
        val client = PttClient(token, 1, callbacks = events.callbacks).also { clients += it }
        client.connect()
        return client to events.await("onAuthOk")[0] as Int
    }

    @Test
    fun oneTalksTheOtherHearsItAndASecondTalkerMeetsBusy() {
        val budi = Events()
        val sari = Events()
        val (talker, budiId) = connect("budi@landefen.test", budi)
        val (listener, sariId) = connect("sari@landefen.test", sari)
        // Waits until the talker sees the listener join, so both are in the channel before the
        // floor is asked for.
        budi.await("onMemberJoin") { (it[0] as ChannelMember).id == sariId }

        assertEquals(true, talker.talkOn())
        // 2 grants the floor; the listener's own request then gets 1, the busy answer.
        assertEquals(2, budi.await("onTalkResponse")[0])
        sari.await("onTalk") { it == listOf(budiId, true) }
        listener.talkOn()
        assertEquals(1, sari.await("onTalkResponse")[0])

        val frames = (1..5).map { byteArrayOf(it.toByte(), 0x42, 0x43) }
        talker.sendAudioBatch(frames)
        val heard = frames.map { sari.await("onAudioFrame") }
        // The frames are compared as sets of byte lists, because ByteArray equality is by identity
        // and the order of arrival is not checked.
        assertEquals(frames.map { it.toList() }.toSet(), heard.map { (it[1] as ByteArray).toList() }.toSet())
        assertEquals(setOf(budiId), heard.map { it[0] }.toSet())
        talker.talkOff()
        sari.await("onTalk") { it == listOf(budiId, false) }
    }
}
