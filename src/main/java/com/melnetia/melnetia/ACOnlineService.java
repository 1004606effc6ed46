/*
 * Worker that runs ACIntentService dispatch under its own thread name.
 */
package com.melnetia.melnetia;

public class ACOnlineService extends ACIntentService {

    public ACOnlineService() {
        super("CGOnlineService");
    }
}
