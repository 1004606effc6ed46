/*
 * Worker that runs ACIntentService dispatch under its own thread name.
 */
package com.melnetia.melnetia;

public class ACNewsService extends ACIntentService {

    public ACNewsService() {
        super("CGNewsService");
    }
}
