/*
 * Names client events: shutdown, setting or adding selector counts, and sending selector states,
 * each for RX and TX.
 */
package com.lorvidex.vcom.library.network.event;

public enum ClientEventEnum {
    SHUTDOWN,
    SET_SELECTOR_COUNT_RX,
    SET_SELECTOR_COUNT_TX,
    ADD_SELECTOR_COUNT_RX,
    ADD_SELECTOR_COUNT_TX,
    SEND_SELECTOR_STATE_RX,
    SEND_SELECTOR_STATE_TX
}
