/*
 * Wraps FishTokViewModel.addListing in a function object, so listingSubmitter can pass it as a
 * (ListingDraft) -> Unit callback.
 */
package com.tellemex

import com.tellemex.data.model.ListingDraft
import com.tellemex.ui.viewmodel.FishTokViewModel

private class AddListingReference(private val viewModel: FishTokViewModel) : (ListingDraft) -> Unit {
    override fun invoke(listing: ListingDraft) {
        viewModel.addListing(listing)
    }
}

internal fun listingSubmitter(viewModel: FishTokViewModel): (ListingDraft) -> Unit = AddListingReference(viewModel)
