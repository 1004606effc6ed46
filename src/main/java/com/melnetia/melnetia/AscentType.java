/*
 * Six ascent kinds, from onsight to tick, as enum constants.
 */
package com.melnetia.melnetia;

enum AscentType {
    ONSIGHT,
    FLASH,
    REDPOINT,
    RETROFLASH,
    TOPROPE,
    TICK
}
