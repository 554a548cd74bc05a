/*
 * Trims the edited text. Only when it differs from the fragment's challengeName and a challenge is
 * selected does it send a renamed copy to updateChallenge; e.g. "Run " against "Run" sends
 * nothing.
 */
package com.jalvetix.balance.challenge

import androidx.appcompat.widget.AppCompatEditText

internal class SaveNameAction(
        private val fragment: ChallengeSettingsFragment,
        private val editText: AppCompatEditText?
) : () -> Unit {

    override fun invoke() {
        saveName()
    }

    fun saveName() {
        val newName = editText?.text.toString().trim()
        if (newName != fragment.challengeName) {
            fragment.viewModel.selectedChallenge.value?.let { selectedValue ->
                fragment.viewModel.updateChallenge(
                        selectedValue.copy(name = newName)
                )
            }
        }
    }
}
