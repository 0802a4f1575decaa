package com.branetra.dealer.tools

import android.app.Activity
import com.branetra.dealer.R
import com.branetra.dealer.api.contracts.ApiLottery

const val DRAW_NUMBER_LENGTH = 4

/**
 * Lottery 12 is the holiday lottery: its tickets are checked by barcode only.
 */
val HOLIDAY_LOTTERY_IDS = setOf(12)

fun isHolidayLottery(lotteryId: Int): Boolean = lotteryId in HOLIDAY_LOTTERY_IDS

/**
 * A barcode is the lottery's character, the draw number in 4 digits, then the rest of the ticket's
 * code, e.g. "H0042004521" for draw 42 of the lottery with character "H".
 */
class BarCodeReader(val activity: Activity, val lotteries: List<ApiLottery>) {

    /**
     * Throws IllegalArgumentException with the text to show the user when no lottery's character
     * starts the barcode or the draw number is not 4 digits.
     */
    fun readBarcode(barcode: String): DecodedBarCode {
        // An empty character would prefix every barcode, so such lotteries are skipped. Where one
        // character starts another, the lottery earlier in the list wins.
        val lottery = lotteries.firstOrNull { it.character.isNotEmpty() && barcode.startsWith(it.character) }
                ?: throw IllegalArgumentException(activity.getString(R.string.msg_unknown_lottery))

        val drawStart = lottery.character.length
        // drop and take clip rather than throw, so a short code like "D004" gives "004" and fails
        // the length check below.
        val drawNumber = barcode.drop(drawStart).take(DRAW_NUMBER_LENGTH)
        if (drawNumber.length < DRAW_NUMBER_LENGTH || !drawNumber.all { it in '0'..'9' })
            throw IllegalArgumentException(activity.getString(R.string.msg_invalid_barcode))

        return DecodedBarCode(barcode, lottery.id, drawNumber.toInt())
    }
}
