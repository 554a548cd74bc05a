/*
 * Fragment that only inflates the pairing layout and holds no state. It passes false so that the
 * fragment manager attaches the view to the container instead of the inflater.
 */
package com.jalvetix.balance.activityband

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalvetix.balance.R

class PairingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_activityband_pairing, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
