/*
 * Integer grid coordinates with helpers for averaging three points, measuring Euclidean or
 * row-only distance, and pushing a point along a line. The class is Serializable so instances can
 * be stored or passed whole.
 */
package com.melnetia.melnetia;

import java.io.Serializable;

class GridPoint implements Serializable {
    int col,row;

    GridPoint(int col,int row) {
        this.col = col;
        this.row = row;
    }

    public GridPoint centroid(GridPoint other, GridPoint another) {
        int sumColumn = this.col+other.col+another.col;
        int sumRow = this.row+other.row+another.row;
        // Each average is rounded: columns 0, 1 and 1 sum to 2, and 2/3.0 rounds to 1.
        return new GridPoint( (int)Math.round(sumColumn/3.0),
                              (int)Math.round(sumRow/3.0));
    }


    public double distanceTo(GridPoint other) {
        return Math.sqrt( Math.pow(Math.abs(other.col-this.col),2) +
                Math.pow(Math.abs(other.row-this.row),2) );
    }

    public double rowDistanceTo(GridPoint other) {
        return Math.abs(row-other.row);
    }

    // moves this point away from other along their line by increment units
    public GridPoint interpolateTowards(GridPoint other, int increment) {
        double total = other.distanceTo(new GridPoint(col,row));
        double partial = other.distanceTo(new GridPoint(col,row)) + increment;
        // The offset from other is scaled by (d+increment)/d. From other (0,0), point (3,4) has
        // d=5, so increment 5 gives ratio 2 and the result (6,8). Coincident points give NaN,
        // which casts to 0, so other's position is returned.
        double ratio = partial/total;
        int col2 = col - other.col;
        int row2 = row - other.row;
        return new GridPoint( (int)(col2*ratio + other.col),
                              (int)(row2*ratio + other.row) );
    }

    GridPoint(GridPoint other) {
        this.col = other.col;
        this.row = other.row;
    }

}
