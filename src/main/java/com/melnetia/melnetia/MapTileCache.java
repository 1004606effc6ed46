package com.melnetia.melnetia;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Hands the map the tiles read through the provider.
 */
class MapTileCache implements TileProvider {
    private final TileProvider provider;

    MapTileCache(TileProvider provider) {
        this.provider = provider;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        return provider.getTile(x, y, zoom);
    }
}
