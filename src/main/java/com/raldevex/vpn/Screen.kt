/*
 * Defines six constants, WELCOME through HOME, with no fields or behaviour.
 */
package com.raldevex.vpn

enum class Screen { WELCOME, NUMBER_SHOWN, ENTER, TOPUP, LOADING, HOME }
