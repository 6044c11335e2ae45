/*
 * Touch-mode constants and shared mutable flags that StickersContainer reads and writes to switch
 * between scale-rotate and single-axis stretching.
 */
@file:JvmName("StickersContainerKt")

package com.melrario.webelinxstickers

const val UI_MODE_SCALE_ROTATE: Int = 1
const val UI_MODE_ANISOTROPIC_STRETCH_X: Int = 2
const val UI_MODE_ANISOTROPIC_STRETCH_Y: Int = 3

private const val TOUCH_TOLERANCE = 8f
private const val SCREEN_MARGIN = 100f
var scaleByX = false
var isRotate = false
var UIMode = UI_MODE_SCALE_ROTATE
