package com.melrario.webelinxstickers

/**
 * Function forms of the shared UIMode. They live outside StickersContainerKt, where they would
 * clash with the property's own accessors.
 */
fun getUIMode(): Int = UIMode

fun setUIMode(mode: Int) {
    UIMode = mode
}
