package id.landefen.free.data

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the stand-in server (id.landefen.stubs) loaded outside the sandbox, on its own org.json. The
 * class named too makes the configuration differ in what sandboxes are cached by, so this one is not shared.
 */
class StubRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("id.landefen.stubs").doNotAcquireClass("id.landefen.stubs.StubServer").build()
}
