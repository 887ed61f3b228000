/*
 * Lists the three stages that PracticeViewModel moves a practice session between.
 */
package com.zalvorix.englishassistant.ui.screens.practice

enum class PracticePhase { SETUP, ANSWERING, SUMMARY }
