package com.jalvetix.balance.challenge

import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.jalvetix.balance.JalvetixApplication

/**
 * Scoped to the hosting activity's store, so fragments share the activity's instance.
 */
fun Fragment.challengeViewModel() =
    createViewModelLazy(
        ChallengeViewModel::class,
        storeProducer = { requireActivity().viewModelStore },
        { getChallengeViewModelFactory() })

/**
 * Uses the activity's own store, which matches the instance the fragments get.
 */
fun ChallengeActivity.challengeViewModel() =
    ViewModelLazy(
        ChallengeViewModel::class,
        storeProducer = { viewModelStore },
        { getChallengeViewModelFactory() })

/**
 * Ignores modelClass and always builds a ChallengeViewModel from the application-wide repository.
 */
private fun getChallengeViewModelFactory() = object : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = ChallengeViewModel(JalvetixApplication.getInstance().challengeRepository) as T
}

// The names the screens get the shared view model under
fun Fragment.fragmentChallengeViewModel() = challengeViewModel()

fun ChallengeActivity.activityChallengeViewModel() = challengeViewModel()

/** The label and icon helpers, under the name the dialogs and the finished list use. */
typealias ChallengeUiHelper = ChallengeViewModel.Companion
