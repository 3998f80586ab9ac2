/*
 * Runs the classes that test against StubServer under Robolectric and holds the helpers they
 * share: starting the server with the JVM's trust settings, and driving the main looper from the
 * test thread.
 */
package id.landefen.free.data

import android.os.Looper
import kotlinx.coroutines.flow.StateFlow
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import id.landefen.stubs.StubServer

/**
 * Robolectric with the stand-in server (id.landefen.stubs) loaded outside the sandbox, on its own org.json. The
 * class named too makes the configuration differ in what sandboxes are cached by, so this one is not shared.
 */
class StubRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("id.landefen.stubs").doNotAcquireClass("id.landefen.stubs.StubServer").build()

    /**
     * Runs what is posted to the main looper before Robolectric clears it between tests: DataStore runs each edit's
     * transform on the caller's (main) dispatcher, and a dropped one would leave every later edit waiting.
     */
    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: java.lang.reflect.Method) {
        // afterTest runs in the runner, outside the sandbox's class loader, so drainMainLooper is
        // looked up through the test class's loader, where it reaches the sandbox's Looper.
        bootstrappedMethod.declaringClass.classLoader.loadClass("id.landefen.free.data.StubRunnerKt")
            .getMethod("drainMainLooper").invoke(null)
        super.afterTest(method, bootstrappedMethod)
    }
}

/** Runs the main looper's due messages for a second, while late network replies post their resumptions. */
fun drainMainLooper() = repeat(50) {
    // Each round runs what is due, then sleeps 20 ms so that replies from other threads can post
    // their work.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
}

/** Starts the stand-in server on 443, the port the app's URLs use, and makes the JVM trust its certificate. */
fun startStandIn(): StubServer = StubServer(java.io.File("target/stub-tls")).start(443).also { stub ->
    System.setProperty("javax.net.ssl.trustStore", stub.trustStoreFile.path)
    System.setProperty("javax.net.ssl.trustStorePassword", StubServer.TRUST_PASSWORD)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
}

/** Runs the main looper, where view models' coroutines resume, until [done] holds for [flow]'s value. */
fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean): T {
    // The deadline is 60 s. Each round, idleFor advances Robolectric's clock by 500 ms, so timers
    // up to that far ahead fire too.
    val end = System.currentTimeMillis() + 60_000
    while (!done(flow.value)) {
        check(System.currentTimeMillis() < end) { "still ${flow.value}" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        Thread.sleep(10)
    }
    return flow.value
}
