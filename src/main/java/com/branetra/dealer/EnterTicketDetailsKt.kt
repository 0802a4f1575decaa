package com.branetra.dealer

/**
 * Intent extra keys shared by screens that open the ticket entry screen.
 */
const val LOTTERY_ID_KEY = "lotteryId"
const val LOTTERY_NAME_KEY = "lotteryName"
const val CHECK_NEXT_TICKET_DRAW_NUM = "drawNumber"
const val CHECK_NEXT_TICKET_KEY = "checkNextTicket"
