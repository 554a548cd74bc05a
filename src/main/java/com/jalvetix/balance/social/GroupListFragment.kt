/*
 * Shows the user's groups in a RecyclerView and opens GroupActivity to view, create or join a
 * group. The list given through setCurrentGroups is kept in currentGroups, so groups set before
 * the view exists are passed to the adapter built in onViewCreated. A new adapter is created each
 * time the view is recreated. Creating or joining first checks that onboarding is complete; if
 * not, the user is sent to AccountActivity instead.
 */
package com.jalvetix.balance.social

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.account.AccountActivity
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.NoOpIntentBlock
import com.jalvetix.balance.ui.PreferencesAccessor

class GroupListFragment : Fragment() {
    private var adapter: GroupListAdapter? = null
    private var groups: List<GroupEntity> = emptyList()
    private var currentGroups: List<GroupEntity> = emptyList()

    companion object {
        // The tag is stored in the arguments, so it is still there when the fragment is recreated,
        // and onViewCreated copies it onto the root view.
        fun newInstance(viewTag: Int): GroupListFragment {
            val fragment = GroupListFragment()
            fragment.arguments = Bundle().apply {
                putInt("view_tag", viewTag)
            }
            return fragment
        }
    }

    /**
     * Each branch starts its activity before the transition is overridden, so the
     * slide-from-bottom animation applies to whichever activity was launched.
     */
    private fun createGroup() {
        if (BalanceUtils.isOnboardingComplete) {
            startActivity(
                Intent(requireContext(), GroupActivity::class.java).apply {
                    putExtra("group_create_key", true)
                }
            )
        } else {
            startActivity(
                Intent(requireContext(), AccountActivity::class.java).apply {
                    NoOpIntentBlock(this)
                }
            )
        }

        activity?.overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)
    }

    /**
     * The clicked entity itself goes into the intent under "group_key", and the new screen slides
     * in from the left.
     */
    private fun groupClicked(group: GroupEntity) {
        startActivity(
            Intent(requireContext(), GroupActivity::class.java).apply {
                putExtra("group_key", group)
            }
        )

        activity?.overridePendingTransition(R.anim.activity_slide_from_left, R.anim.activity_stay)
    }

    private fun joinGroup() {
        if (BalanceUtils.isOnboardingComplete) {
            startActivity(
                Intent(requireContext(), GroupActivity::class.java).apply {
                    putExtra("group_join_key", true)
                }
            )
        } else {
            startActivity(
                Intent(requireContext(), AccountActivity::class.java).apply {
                    NoOpIntentBlock(this)
                }
            )
        }

        activity?.overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)
    }

    /**
     * If the view has not been created yet, the list is only stored. A full notifyDataSetChanged
     * rebinds every row.
     */
    private fun updateGroups(groups: List<GroupEntity>) {
        this.currentGroups = groups
        this.adapter?.let {
            it.setItems(groups)
            it.notifyDataSetChanged()
        }
    }

    fun setCurrentGroups(groups: List<GroupEntity>) = updateGroups(groups)

    /**
     * The return value is null when no adapter exists yet, and the call then does nothing.
     * Otherwise the adapter receives the progress types currently saved in preferences.
     */
    fun reloadGroups(): Unit? = adapter?.setProgressTypes(
        PreferencesAccessor.getInstance().getProgressSettings().progressTypes.toList()
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt gives 0 when the key is missing, and the whole expression is null when the
        // fragment has no arguments.
        view.tag = arguments?.getInt("view_tag")

        adapter = GroupListAdapter(currentGroups).apply {
            setOnItemClickListener(::groupClicked)

            setOnCreateClickListener(::createGroup)

            setOnJoinClickListener(::joinGroup)
        }

        requireView().findViewById<RecyclerView>(ResourceIds.group_recycler_view).apply {
            // improve performance for recycler list
            setHasFixedSize(true)
            // use a LinearLayoutManager
            layoutManager = LinearLayoutManager(context)
            // specify an adapter
            adapter = this@GroupListFragment.adapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
