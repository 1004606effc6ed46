package com.melnetia.melnetia;

/**
 * Mutable pair of a text and a Boolean flag, defaulting to empty and false.
 */
class StatusHolder {
    String text = "";
    Boolean flag = false;
}
