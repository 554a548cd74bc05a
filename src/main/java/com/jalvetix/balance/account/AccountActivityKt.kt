package com.jalvetix.balance.account

/**
 * Casts the host activity; a detached fragment or one hosted by any other activity fails here with
 * an exception.
 */
fun com.jalvetix.balance.account.TaggedFragment.accountActivity(): com.jalvetix.balance.account.AccountActivity {
    // the activity to be returned may be null, this allows the crash to happen right away,
    // in a clear manner
    return activity as com.jalvetix.balance.account.AccountActivity
}
