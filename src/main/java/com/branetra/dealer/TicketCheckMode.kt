/*
 * Selects which screen afterLotteriesLoad opens after the lottery list loads.
 */
package com.branetra.dealer

enum class TicketCheckMode {
  BARCODE,
  NUMBER
}
