/*
 * Shows one club: its name at the top and its members in a list with controls to increase or
 * decrease each member's hours. onViewCreated creates the member adapter and its listeners, and
 * each action is forwarded to the presenter of the host device activity, reached through
 * DeviceActivityHelper. On every resume, the club stored in the arguments under "hc_key" is read
 * again and shown. Whether members can be edited follows the club's moderator flag.
 */
package com.jalvetix.balance.device

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatButton
import androidx.emoji.widget.EmojiTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entities.HcMemberEntity
import com.jalvetix.balance.ui.dpToPx
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.showSnackbarMessage
import timber.log.Timber

class HcSettingsFragment : BaseDeviceFragment() {

    /**
     * Null until onViewCreated runs. Callers use safe calls, so updates made before then are
     * dropped.
     */
    private var adapter: HcMemberAdapter? = null

    private fun openAddMembers() {
        DeviceActivityHelper.getDeviceActivity(this).presenter.openToAddMembers()
    }

    private fun createDivider(): RequestedItemRowDivider {
        val context  = requireContext()
        val drawable = AppCompatResources.getDrawable(context, R.drawable.device_item_divider)
        return RequestedItemRowDivider(context, drawable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_hc_settings, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Re-read on each resume, so the view is refreshed from the arguments. If no club is
        // stored, nothing is shown.
        arguments?.getParcelable<ClubEntity>("hc_key")?.let { hc -> showHc(hc) }
    }

    private fun memberClicked(member: HcMemberEntity) {
        // The root view is needed to anchor the snackbar, so the click does nothing while there is
        // no activity.
        activity?.window?.decorView?.rootView?.let { rootView ->
            showSnackbarMessage(rootView,"Member clicked " + member.nick)
        }
    }

    private fun memberDecreaseHourClicked(member: HcMemberEntity) {
        DeviceActivityHelper.getDeviceActivity(this).presenter.decreaseMemberHour(member)
    }

    private fun memberIncreaseHourClicked(member: HcMemberEntity) {
        DeviceActivityHelper.getDeviceActivity(this).presenter.increaseMemberHour(member)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = HcMemberAdapter()
        adapter!!.setItemClickListener { memberClicked(it) }
        adapter!!.setIncreaseListener { memberIncreaseHourClicked(it) }
        adapter!!.setDecreaseListener { memberDecreaseHourClicked(it) }
        view.findViewById<AppCompatButton>(R.id.device_add_members_button).onViewThrottledClick { openAddMembers() }

        view.findViewById<RecyclerView>(R.id.members_list).let { recyclerView ->
            recyclerView.addItemDecoration(createDivider())
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = adapter
        }
    }

    /**
     * Returns null rather than failing when it is called before the adapter exists.
     */
    fun setMembers(members: List<HcMemberEntity>): Unit? = adapter?.setMembers(members)

    /**
     * requireView throws when the fragment has no view, so this must run between onViewCreated and
     * onDestroyView, which onResume satisfies. If the club's members are null, the current list is
     * left unchanged.
     */
    fun showHc(hc: ClubEntity) {
        Timber.d("fragment update with hc = %s", hc)
        requireView().findViewById<EmojiTextView>(R.id.device_network_name).let { textView ->
            textView.text = hc.name
        }
        adapter?.setEditable(hc.isModerator)
        hc.members?.let { setMembers(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class RequestedItemRowDivider(context: Context, private val divider: Drawable?) : DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        /**
         * This is the left edge of every divider, converted from zero dp. It is lazy, so it is
         * computed on the first draw.
         */
        private val insetPx by lazy {
            dpToPx(0, context.resources.displayMetrics)
        }

        /**
         * Replaces the base class drawing. Each visible child, including the last, gets a divider
         * just below its bottom margin, as tall as the drawable's intrinsic height, ending at the
         * list's right padding.
         */
        override fun onDraw(canvas: Canvas, recyclerView: RecyclerView, state: RecyclerView.State) {
            // A null drawable, which createDivider can pass in, means no dividers are drawn.
            divider ?: return

            val canvasRight = recyclerView.width - recyclerView.paddingRight
            for (index in 0 until recyclerView.childCount) {
                val view = recyclerView.getChildAt(index) ?: continue
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                val top = view.bottom + layoutParams.bottomMargin
                val bottom = top + divider.intrinsicHeight
                divider.setBounds(insetPx, top, canvasRight, bottom)
                divider.draw(canvas)
            }
        }
    }
}
