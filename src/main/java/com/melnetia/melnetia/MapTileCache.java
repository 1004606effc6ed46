package com.melnetia.melnetia;

import android.util.LruCache;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Keeps the last 128 tiles read through the provider in memory.
 */
class MapTileCache implements TileProvider {
    private final TileProvider provider;
    private final LruCache<String, Tile> tiles = new LruCache<>(128);

    MapTileCache(TileProvider provider) {
        this.provider = provider;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        Tile tile = tiles.get(key);
        if (tile == null) {
            tile = provider.getTile(x, y, zoom);
            if (tile != null && tile != NO_TILE) tiles.put(key, tile);
        }
        return tile;
    }
}
