/*
 * Checks that RNWalletConnectModulePackage maps each of its two names to the matching module,
 * whose getName gives that name back, gives null for a name it doesn't serve, and lists exactly
 * those names in its module infos.
 */
package com.walletconnect.reactnativemodule

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RNWalletConnectModulePackageTest {
    @Test
    fun handsOutEachModuleUnderItsName() {
        val pkg = RNWalletConnectModulePackage()
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val names = listOf("RNWalletConnectModule", "RNWalletConnectPay")

        assertTrue(pkg.getModule(names[0], context) is RNWalletConnectModuleModule)
        assertTrue(pkg.getModule(names[1], context) is RNWalletConnectPayModule)
        for (name in names) assertEquals(name, pkg.getModule(name, context)!!.getName())
        assertNull(pkg.getModule("RNWalletConnectSign", context))

        // Each info key must equal the name inside it and the names getModule serves, so lookups
        // and infos agree.
        val infos = pkg.getReactModuleInfoProvider().getReactModuleInfos()
        assertEquals(names.toSet(), infos.keys)
        for ((key, info) in infos) assertEquals(key, info.name)
    }
}
