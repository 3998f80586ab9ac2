package id.landefen.free

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each observer gets its own coroutine, so one that suspends for a long time or never returns does
 * not hold up the others. Cancelling the scope stops all 34 together.
 */
fun observePttScope(activity: MainActivity, scope: CoroutineScope) {
    // Launch order here is not a promise about the order in which the observers start or receive
    // values.
    scope.launch {
        observePttChild1(activity)
    }
    scope.launch {
        observePttChild2(activity)
    }
    scope.launch {
        observePttChild3(activity)
    }
    scope.launch {
        observePttChild4(activity)
    }
    scope.launch {
        observePttChild5(activity)
    }
    scope.launch {
        observePttChild6(activity)
    }
    scope.launch {
        observePttChild7(activity)
    }
    scope.launch {
        observePttChild8(activity)
    }
    scope.launch {
        observePttChild9(activity)
    }
    scope.launch {
        observePttChild10(activity)
    }
    scope.launch {
        observePttChild11(activity)
    }
    scope.launch {
        observePttChild12(activity)
    }
    scope.launch {
        observePttChild13(activity)
    }
    scope.launch {
        observePttChild14(activity)
    }
    scope.launch {
        observePttChild15(activity)
    }
    scope.launch {
        observePttChild16(activity)
    }
    scope.launch {
        observePttChild17(activity)
    }
    scope.launch {
        observePttChild18(activity)
    }
    scope.launch {
        observePttChild19(activity)
    }
    scope.launch {
        observePttChild20(activity)
    }
    scope.launch {
        observePttChild21(activity)
    }
    scope.launch {
        observePttChild22(activity)
    }
    scope.launch {
        observePttChild23(activity)
    }
    scope.launch {
        observePttChild24(activity)
    }
    scope.launch {
        observePttChild25(activity)
    }
    scope.launch {
        observePttChild26(activity)
    }
    scope.launch {
        observePttChild27(activity)
    }
    scope.launch {
        observePttChild28(activity)
    }
    scope.launch {
        observePttChild29(activity)
    }
    scope.launch {
        observePttChild30(activity)
    }
    scope.launch {
        observePttChild31(activity)
    }
    scope.launch {
        observePttChild32(activity)
    }
    scope.launch {
        observePttChild33(activity)
    }
    scope.launch {
        observePttChild34(activity)
    }
}
