/*
 * Collects a draw number and a ticket number for one lottery and asks the server for the matching
 * ticket. The lottery id and name, an optional prefilled draw number and a flag to use it arrive
 * as intent extras in onCreate. A zero lottery id sends the user back to LotteryTypeActivity.
 * onCreate binds the lateinit views through initializeViews, and onStart then sets focus, the
 * keyboard and the listeners, so the binding must come first. The Check button and the keyboard's
 * Done action both run checkClickListener, which validates the input, gets phone info through
 * loadPhoneInfo and passes it to findTicket. findTicket shows the progress bar around the server
 * call and opens the ticket details when data comes back.
 */
package com.branetra.dealer

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics
import com.branetra.dealer.api.ApiClient
import com.branetra.dealer.api.contracts.ApiTicket
import com.branetra.dealer.tools.getExceptionTextResId
import com.branetra.dealer.tools.goToTicketDetails
import com.branetra.dealer.tools.loadDataFromSrv
import com.branetra.dealer.tools.loadPhoneInfo
import com.branetra.dealer.tools.PhoneInfo

import io.fabric.sdk.android.Fabric

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

/**
 * Intent extra keys read in onCreate; LotteryTypeActivity supplies only the first two when it
 * starts this screen.
 */
const val LOTTERY_ID_KEY = "lotteryId"
const val LOTTERY_NAME_KEY = "lotteryName"
const val CHECK_NEXT_TICKET_DRAW_NUM = "drawNumber"
const val CHECK_NEXT_TICKET_KEY = "checkNextTicket"

class EnterTicketDetails() : AppCompatActivity() {

    /**
     * Views that showProgress hides while a request runs. initializeViews fills the list, so it is
     * empty until then.
     */
    private val visualElements = mutableListOf<View>()
    /**
     * Zero means the extra was absent, and onCreate redirects in that case.
     */
    private var lotteryId: Int = 0
    private var lotteryName: String = ""
    /**
     * Used only when checkNextTicket is true, to prefill the draw field in onStart.
     */
    private var drawNumber = 0
    private lateinit var tvLotteryName: TextView
    private lateinit var tvDrawNumberCaption: TextView
    private lateinit var etDrawNumber: EditText
    private lateinit var tvTicketNumberCaption: TextView
    private lateinit var etTicketNumber: EditText
    private lateinit var btnCheck: Button
    private var checkNextTicket: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_enter_ticket_details)

        lotteryId = intent.getIntExtra(LOTTERY_ID_KEY, 0)
        lotteryName = intent.getStringExtra(LOTTERY_NAME_KEY) ?: ""
        drawNumber = intent.getIntExtra(CHECK_NEXT_TICKET_DRAW_NUM, 0)
        checkNextTicket = intent.getBooleanExtra(CHECK_NEXT_TICKET_KEY, false)

        // Without a lottery there is nothing to look up, so the user goes back to choose one and
        // this activity finishes. The return skips view binding.
        if (lotteryId == 0) {
            val intent = Intent(this, LotteryTypeActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // Runs before initializeViews, so visualElements is still empty and only the progress bar
        // is hidden here.
        showProgress(false)
        initializeViews()
    }

    override fun onStart() {
        super.onStart()

        // For example, with checkNextTicket true and drawNumber 125, the draw field shows "125"
        // and focus moves to the ticket field. Otherwise focus starts on the draw field.
        if (checkNextTicket) {
            etDrawNumber.setText(drawNumber.toString())
            etTicketNumber.requestFocus()
        } else
            etDrawNumber.requestFocus()
        // Forces the soft keyboard open each time the screen starts.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        tvLotteryName.text = lotteryName

        // Returns true when Done was handled, and false for other actions so their default
        // handling still applies.
        etTicketNumber.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE)
                handleActionDone()
            else false
        }

        // The listeners are set again on every onStart, which replaces the earlier ones.
        btnCheck.setOnClickListener {
            checkClickListener()
        }
    }

    /**
     * Hides the keyboard for whichever view holds focus when the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun initializeViews() {
        tvLotteryName = findViewById<TextView>(R.id.tv_lottery_name)
        tvDrawNumberCaption = findViewById<TextView>(R.id.tv_draw_number)
        etDrawNumber = findViewById<EditText>(R.id.et_draw_number)
        tvTicketNumberCaption = findViewById<TextView>(R.id.tv_ticket_number)
        etTicketNumber = findViewById<EditText>(R.id.et_ticket_number)
        btnCheck = findViewById<Button>(R.id.btn_check)

        visualElements.add(tvLotteryName)
        visualElements.add(tvDrawNumberCaption)
        visualElements.add(etDrawNumber)
        visualElements.add(tvTicketNumberCaption)
        visualElements.add(etTicketNumber)
        visualElements.add(btnCheck)
    }

    /**
     * The argument defaults to true, which shows the bar and hides every view in visualElements.
     * Passing false reverses both.
     */
    private fun showProgress(show: Boolean = true) {
        val pBar = findViewById<ProgressBar>(R.id.pb_progress_bar)
        pBar.visibility = if (show) View.VISIBLE else View.GONE
        for (element in visualElements) {
            element.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Returning true tells the editor the Done action was consumed.
     */
    private fun handleActionDone(): Boolean {
        checkClickListener()
        return true
    }

    private fun checkClickListener() {
        val etDrawNumber = findViewById<EditText>(R.id.et_draw_number)
        val etTicketNumber = findViewById<EditText>(R.id.et_ticket_number)

        val drawNumberAsString = etDrawNumber.text.toString()
        val ticketNumberAsString = etTicketNumber.text.toString()

        // The draw number is checked first, then the ticket number, and the first failure stops
        // with a toast. Input such as "12a", or "99999999999" (beyond Int range), makes
        // toIntOrNull return null and shows the digits-only message.
        if (drawNumberAsString.length == 0) {
            toast(getString(R.string.rqrd_draw_number))
            return
        } else if (drawNumberAsString.toIntOrNull() == null) {
            toast(getString(R.string.tst_draw_num_only_digits))
            return
        }
        if (ticketNumberAsString.length == 0) {
            toast(getString(R.string.rqrd_ticket_number))
            return
        } else if (ticketNumberAsString.toIntOrNull() == null) {
            toast(getString(R.string.tst_ticket_num_only_digits))
            return
        }

        // Any exception thrown while hiding the keyboard is ignored, so submission still goes
        // ahead.
        try {
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (ex: Exception) {
        }

        try {
            // The callback receives a PhoneInfo as it. The toInt calls cannot fail here because
            // both strings already passed toIntOrNull.
            loadPhoneInfo({
                findTicket(drawNumberAsString.toInt(), ticketNumberAsString.toInt(), it)
            })
        } catch (ex: NullPointerException) {
            // Only a NullPointerException whose message equals the err_cant_get_imei string
            // produces a toast; any other is caught with no message.
            if (ex.message == getString(R.string.err_cant_get_imei))
                longToast(getString(R.string.err_cant_get_imei))
        }
    }

    private fun findTicket(
        drawNumber: Int, ticketNumber: Int, phoneInfo: PhoneInfo
    ) {
        // The form is hidden for the duration of the request; the finally block restores it
        // whether the result handling succeeds or throws.
        showProgress()
        loadDataFromSrv({
            // The first lambda performs the request. The second receives either the ticket data or
            // the exception.
            ApiClient().getTicketByNumber(lotteryId, drawNumber, ticketNumber, phoneInfo)
        }, { data, exception ->
            try {
                if (data == null) {
                    // A null result turns into a message resource chosen from the exception, with
                    // err_draw_not_found given as the fallback argument.
                    val error = getExceptionTextResId(exception, R.string.err_draw_not_found)
                    longToast(error)
                } else
                    goToTicketDetails(data, false)
            } finally {
                showProgress(false)
            }
        })
    }
}
