/*
 * Defines two constants, UPLOAD_VIDEO and GO_LIVE, naming the available creation modes.
 */
package com.tellemex.ui.screens

enum class CreateMode { UPLOAD_VIDEO, GO_LIVE }
