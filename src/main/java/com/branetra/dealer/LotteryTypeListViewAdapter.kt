/*
 * Adapter that turns each ApiLottery in a fixed list into a row with the lottery's image and name.
 * The row count is the list size, and each row's item id is the lottery id.
 */
package com.branetra.dealer

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.branetra.dealer.api.contracts.ApiLottery
import com.branetra.dealer.tools.getLotteryImageId

class LotteryTypeListViewAdapter(
    val activity: Activity,
    val lotteries: List<ApiLottery>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView =
            LayoutInflater.from(activity).inflate(R.layout.lv_row_lottery_type, parent, false)

        val currentLottery = lotteries[position]

        val imageView = rowView.findViewById<ImageView>(R.id.lv_row_lt_img)
        // A result of 0 means no image exists for this lottery id, so the row keeps whatever image
        // the layout defines.
        val lotteryImageId = activity.getLotteryImageId(currentLottery.id)
        if (lotteryImageId != 0)
            imageView.setImageResource(lotteryImageId)

        val textView = rowView.findViewById<TextView>(R.id.lv_row_lt_text_view)
        textView.text = currentLottery.name

        return rowView
    }

    override fun getItem(position: Int): Any {
        return lotteries[position]
    }

    override fun getItemId(position: Int): Long {
        // The lottery id becomes the row id, so a lottery with id 7 gives 7L no matter where it
        // sits in the list.
        return lotteries[position].id.toLong()
    }

    override fun getCount(): Int {
        return lotteries.size
    }
}
