package com.zalvorix.englishassistant.ui.screens.practice

/** 每轮词数 */
const val ROUND_SIZE = 20

/**
 * Divides ROUND_SIZE evenly: 20 / 5 gives 4 waves.
 */
const val MATCH_WAVE = 5
