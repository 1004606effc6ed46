/*
 * A plain pair of key and value strings, both set by the constructor.
 */
package com.melnetia.melnetia;

class TextPair {

    String key;
    String value;

    public TextPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
